package com.beldatia

import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import standin.StandInServer
import standin.WebStandIn

/**
 * Test helper: starts the web stand-ins and the stand-in server with the mod inside the test JVM,
 * as stubs/run.sh does. Surefire gives each test class its own JVM in target/test-run.
 */
object TestServer {
    const val API_KEY = "test-key"
    val replaysJson: Path = Path.of("config/eclipse_playback/replays.json")

    /** Everything logged (SLF4J's simple logger writes to standard error). */
    val log = StringBuffer()

    val web: WebStandIn by lazy {
        Path.of("web").toFile().deleteRecursively()
        WebStandIn.start(443, API_KEY, Path.of("web"), Path.of(System.getProperty("javax.net.ssl.trustStore")))
    }

    init {
        val stderr = System.err
        System.setErr(PrintStream(object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                log.append(String(b, off, len))
                stderr.write(b, off, len)
            }
        }, true))
    }

    /** A first start: config/ is wiped, replays.json holds [apiKey] (none if null), then [setup] runs. */
    fun start(apiKey: String? = API_KEY, setup: () -> Unit = {}): StandInServer {
        Path.of("config").toFile().deleteRecursively()
        Files.createDirectories(replaysJson.parent)
        if (apiKey != null) Files.writeString(replaysJson, """{"apiKey": "$apiKey"}""")
        setup()
        web
        return StandInServer.start()
    }

    fun paste(id: String, text: String) {
        Files.writeString(Path.of("web/pastes/$id.txt"), text.trimIndent())
    }

    fun count(text: String): Int = log.toString().windowed(text.length).count { it == text }

    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Waits until the player has received a message containing [text]. */
    fun StandInServer.told(player: String, text: String) =
        await("$player to be told '$text'") { player(player).messages.any { text in it } }

    fun StandInServer.consoleTold(text: String) =
        await("the console to be told '$text'") { server.consoleMessages.any { text in it } }
}
