/*
 * Serves both web services from one HTTPS server bound to 127.0.0.1. start loads the PKCS12
 * keystore with its fixed password into a TLS context. The constructor creates the pastes, replays
 * and sprites folders under the data folder and registers two handlers. The server matches the
 * longest context prefix, so requests under /api/battles.php go to replayApi and every other path
 * goes to pokepaste. Stored pastes and replays get ids of 16 lowercase hex characters, made from 8
 * SecureRandom bytes.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the two web services the mod talks to, on one HTTPS server on 127.0.0.1 with the
 * self-signed keystore stubs/stand-in.p12 (names: pokepast.es, replays.example,
 * replays-api.example; stubs/hosts leads them here).
 * <ul>
 * <li>pokepast.es: GET /ID/raw serves pastes/ID.txt, else 404; POST /create stores the form field
 * "paste" under a new id and answers 302 with Location: /ID.</li>
 * <li>The replay API: POST /api/battles.php?action=submit stores the JSON body as
 * replays/ID.json and answers {"replayId", "replayUrl"}; action=upload_sprite stores the decoded
 * PNG as sprites/NAME-TYPE.png. X-API-Key must equal the key given at start, else 401; a body
 * that is not JSON gets 400.</li>
 * </ul>
 * Usage: WebStandIn API_KEY DATA_DIR KEYSTORE [PORT]
 */
public class WebStandIn {
    private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();
    private static final Pattern RAW_PASTE = Pattern.compile("/([A-Za-z0-9_-]+)/raw");
    private static final SecureRandom RANDOM = new SecureRandom();

    public final HttpsServer server;
    private final String apiKey;
    private final Path pastes;
    private final Path replays;
    private final Path sprites;

    public static void main(String[] args) throws Exception {
        start(args.length > 3 ? Integer.parseInt(args[3]) : 443, args[0], Path.of(args[1]), Path.of(args[2]));
    }

    public static WebStandIn start(int port, String apiKey, Path dataDir, Path keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        WebStandIn standIn = new WebStandIn(server, apiKey, dataDir);
        server.start();
        System.out.println("Web stand-ins listening on https://127.0.0.1:" + port + ", data in " + dataDir.toAbsolutePath());
        return standIn;
    }

    private WebStandIn(HttpsServer server, String apiKey, Path dataDir) throws IOException {
        this.server = server;
        this.apiKey = apiKey;
        this.pastes = Files.createDirectories(dataDir.resolve("pastes"));
        this.replays = Files.createDirectories(dataDir.resolve("replays"));
        this.sprites = Files.createDirectories(dataDir.resolve("sprites"));
        server.createContext("/", this::pokepaste);
        server.createContext("/api/battles.php", this::replayApi);
    }

    private void pokepaste(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST") && path.equals("/create")) {
            String paste = formField(read(exchange), "paste");
            if (paste == null || paste.isBlank()) {
                respond(exchange, 400, "text/plain", "The paste is empty");
                return;
            }
            String id = newId();
            Files.writeString(pastes.resolve(id + ".txt"), paste);
            exchange.getResponseHeaders().add("Location", "/" + id);
            respond(exchange, 302, "text/plain", "");
            return;
        }
        Matcher raw = RAW_PASTE.matcher(path);
        Path file = raw.matches() ? pastes.resolve(raw.group(1) + ".txt") : null;
        if (exchange.getRequestMethod().equals("GET") && file != null && Files.exists(file)) {
            respond(exchange, 200, "text/plain; charset=utf-8", Files.readString(file));
        } else {
            respond(exchange, 404, "text/plain", "Paste not found");
        }
    }

    private void replayApi(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String action = query == null ? null : formField(query, "action");
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            respondError(exchange, 401, "Invalid or missing API key");
            return;
        }
        String body = read(exchange);
        JsonObject json;
        try {
            json = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            respondError(exchange, 400, "Request body is not JSON");
            return;
        }
        JsonObject answer = new JsonObject();
        if ("submit".equals(action)) {
            String id = newId();
            Files.writeString(replays.resolve(id + ".json"), body);
            answer.addProperty("replayId", id);
            answer.addProperty("replayUrl", "https://replays.example/replay/" + id);
        } else if ("upload_sprite".equals(action)) {
            String name = json.get("pokemonName").getAsString() + "-" + json.get("spriteType").getAsString();
            Files.write(sprites.resolve(name + ".png"), Base64.getDecoder().decode(json.get("spriteData").getAsString()));
            answer.addProperty("success", true);
        } else {
            respondError(exchange, 400, "Unknown action: " + action);
            return;
        }
        respond(exchange, 200, "application/json", answer.toString());
    }

    private static String newId() {
        byte[] bytes = new byte[8];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** One field of an application/x-www-form-urlencoded string, or null. */
    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            if (URLDecoder.decode(parts[0], StandardCharsets.UTF_8).equals(name)) {
                return parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            }
        }
        return null;
    }

    private static void respondError(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        respond(exchange, status, "application/json", json.toString());
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
