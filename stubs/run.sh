#!/usr/bin/env bash
# Starts the stand-in web services with the given replay API key, then the stand-in server with
# the mod, both in run/ (config/, pastes/, replays/, sprites/). Type console lines; "stop" ends it.
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: stubs/run.sh API_KEY" >&2; exit 2; }
cd "$(dirname "$0")/.."

JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="$PWD/mod/target/eclipse-playback.jar:$(cat mod/target/classpath.txt)"

mkdir -p run && cd run
java -cp "$classpath" standin.WebStandIn "$1" . ../stubs/stand-in.p12 &
web=$!
trap 'kill $web' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $web; sleep 0.2; done

java -Djdk.net.hosts.file=../stubs/hosts -Djavax.net.ssl.trustStore=../stubs/stand-in.p12 \
    -cp "$classpath" standin.StandInServer
