/*
 * Queues finished battle captures onto a single background thread, POSTs each one as JSON with API
 * key headers, and on success posts the returned replay link in chat. uploadAsync wraps upload,
 * which builds the body with buildPayload and maps the HTTP response to an UploadResult. On
 * success, config decides between broadcastToServer and notifyPlayers. Both use
 * buildBroadcastMessage and hand the actual sending to the server thread. Key problems go to
 * UploadAuthNotifier, and shutdown drains the queue and then closes the HTTP client.
 */
package com.beldatia.replays.upload

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.beldatia.di.BeldaTiaLoggerService
import com.beldatia.replays.capture.CapturedBattle
import com.beldatia.replays.config.ReplayConfigs
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568
import net.minecraft.class_2583
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer

/**
 * Handles asynchronous upload of battle replays to the replay server.
 */
class ReplayUploadService(private val logger: BeldaTiaLoggerService) {

    private val gson = Gson()
    /**
     * One worker thread and a queue bounded at 100 mean uploads run strictly one after another in
     * submit order. Once 100 tasks are waiting, a new one goes to the rejection handler instead of
     * the queue.
     */
    private val executor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(100)
    ).apply {
        // The handler only logs, so submit does not throw for a dropped task and the caller of
        // uploadAsync is not told.
        setRejectedExecutionHandler { _, _ ->
            logger.warn("Upload queue full (100 pending), dropping replay")
        }
    }
    /**
     * Only the connection attempt is bounded here; each whole request gets its own 60 second limit
     * in upload.
     */
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .build()

    // Optional MiniMessage serializer for configurable broadcast formatting
    private val miniMessageSerializer: MiniMessageSerializer? = try {
        // Construction touches the Adventure classes, so when that library is missing from the
        // classpath a NoClassDefFoundError surfaces here and is caught below.
        MiniMessageSerializer()
    } catch (e: NoClassDefFoundError) {
        logger.info("MiniMessage not available, using fallback text formatting")
        // A null serializer makes buildBroadcastMessage go straight to the hand-built fallback
        // message.
        null
    } catch (e: Exception) {
        logger.warn("Failed to initialize MiniMessage: ${e.message}")
        null
    }

    companion object {
        private const val API_URL = "https://replays.example/api/battles.php"
    }

    /**
     * Queue a battle for async upload. Returns immediately.
     */
    fun uploadAsync(capturedBattle: CapturedBattle, players: List<class_3222> = emptyList()) {
        // The server is read from the first player before queuing. With an empty list it is null,
        // so broadcasting is skipped and notifyPlayers returns without sending anything.
        val server = players.firstOrNull()?.field_13995

        // Everything inside runs on the worker thread, which is why the chat helpers schedule
        // their sending through the server instead of sending directly.
        executor.submit {
            try {
                val result = upload(capturedBattle)
                when (result) {
                    is UploadResult.Success -> {
                        // A null second player is labelled "Wild Pokemon" here and again in
                        // buildBroadcastMessage.
                        val opponent = capturedBattle.player2Name ?: "Wild Pokemon"
                        logger.info("Battle replay uploaded: ${capturedBattle.player1Name} vs $opponent - ${result.replayUrl}")

                        val config = ReplayConfigs.config
                        // Broadcasting needs both the config flag and a known server; otherwise
                        // only the players passed in are told.
                        if (config.broadcastToServer && server != null) {
                            broadcastToServer(server, capturedBattle, result.replayUrl)
                        } else {
                            notifyPlayers(players, capturedBattle, result.replayUrl)
                        }
                    }
                    is UploadResult.Error -> {
                        // Error already reported in upload()
                    }
                }
            } catch (e: Exception) {
                // Catches anything thrown while handling the result and logs it, since submit
                // would otherwise keep the exception inside a Future nobody reads.
                logger.error("Failed to upload battle replay: ${e.message}")
            }
        }
    }

    /**
     * Broadcast battle replay link to all online players on the server.
     */
    private fun broadcastToServer(server: MinecraftServer, battle: CapturedBattle, replayUrl: String) {
        // The message is built on the worker thread, and only delivery is scheduled on the server
        // thread. The online list is read when that task runs, so players who joined in between
        // also receive it.
        val message = buildBroadcastMessage(battle, replayUrl)

        server.execute {
            val players = server.method_3760().method_14571()
            for (player in players) {
                try {
                    player.method_7353(message, false)
                } catch (e: Exception) {
                    // Player may have disconnected
                }
            }
        }
    }

    /**
     * Send notification to specific players (fallback when broadcast is disabled).
     */
    private fun notifyPlayers(players: List<class_3222>, battle: CapturedBattle, replayUrl: String) {
        if (players.isEmpty()) return

        val message = buildBroadcastMessage(battle, replayUrl)

        // The first player's server schedules delivery on its own thread, and every listed player
        // gets the same message object.
        players.firstOrNull()?.field_13995?.execute {
            for (player in players) {
                try {
                    player.method_7353(message, false)
                } catch (e: Exception) {
                    // Player may have disconnected
                }
            }
        }
    }

    /**
     * Build the clickable broadcast message.
     * Supports MiniMessage format from config if available, falls back to manual styling.
     */
    private fun buildBroadcastMessage(battle: CapturedBattle, replayUrl: String): class_2561 {
        val config = ReplayConfigs.config
        val player1 = battle.player1Name
        val player2 = battle.player2Name ?: "Wild Pokemon"
        // With no recorded winner the placeholder becomes "Unknown".
        val winner = battle.winnerName ?: "Unknown"

        // Try to use MiniMessage format if available
        if (miniMessageSerializer != null) {
            try {
                // Placeholders are replaced as plain text before parsing. Example: format
                // "{player1} vs {player2}: {url}" with player1 "Ash" and no second player becomes
                // "Ash vs Wild Pokemon: " followed by the URL, and that string is then parsed as
                // MiniMessage.
                val format = config.broadcastFormat
                    .replace("{player1}", player1)
                    .replace("{player2}", player2)
                    .replace("{winner}", winner)
                    .replace("{url}", replayUrl)
                return miniMessageSerializer.deserialize(format)
            } catch (e: Exception) {
                // After any parsing failure execution falls through to the manual styling below,
                // so a message is still produced.
                logger.warn("Failed to parse MiniMessage format, using fallback: ${e.message}")
            }
        }

        // Fallback: Manual text styling
        return class_2561.method_43470("[Eclipse Replay] ")
            .method_10862(class_2583.field_24360.method_10977(class_124.field_1075).method_10982(true))
            .method_10852(
                class_2561.method_43470("$player1 ")
                    .method_10862(class_2583.field_24360.method_10977(class_124.field_1068).method_10982(false))
            )
            .method_10852(
                class_2561.method_43470("vs ")
                    .method_10862(class_2583.field_24360.method_10977(class_124.field_1080))
            )
            .method_10852(
                class_2561.method_43470("$player2 ")
                    .method_10862(class_2583.field_24360.method_10977(class_124.field_1068))
            )
            .method_10852(
                class_2561.method_43470("- ")
                    .method_10862(class_2583.field_24360.method_10977(class_124.field_1080))
            )
            .method_10852(
                class_2561.method_43470("Watch Replay")
                    .method_10862(
                        class_2583.field_24360
                            .method_10977(class_124.field_1075)
                            .method_30938(true)
                            .method_10958(class_2558(
                                class_2558.class_2559.field_11749,
                                replayUrl
                            ))
                            .method_10949(class_2568(
                                class_2568.class_5247.field_24342,
                                class_2561.method_43470("Click to watch replay")
                                    .method_27692(class_124.field_1080)
                            ))
                    )
            )
    }

    /**
     * Upload a battle replay synchronously.
     */
    fun upload(capturedBattle: CapturedBattle): UploadResult {
        val config = ReplayConfigs.config
        val url = "$API_URL?action=submit"

        val apiKey = config.effectiveApiKey
        // Without a key no request is sent; the notifier is told and an Error is returned at once.
        if (apiKey == null) {
            UploadAuthNotifier.reportMissingKey(logger)
            return UploadResult.Error("No replay API key configured")
        }

        val payload = buildPayload(capturedBattle, config.sanitizedServerName(), config.serverIp)
        val jsonBody = gson.toJson(payload)

        // The key and server UUID travel as headers, and the 60 second timeout covers the whole
        // exchange.
        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .header("X-API-Key", apiKey)
            .header("X-Server-UUID", config.serverUuid)
            .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
            .build()

        return try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            val body = response.body() ?: ""

            // Any 2xx status counts as accepted, but success also needs non-blank replayId and
            // replayUrl in the body. For example, a body of {"replayId":"abc"} alone gives an
            // Error, and reportSuccess runs only on the full path.
            if (response.statusCode() in 200..299) {
                val json = gson.fromJson(body, JsonObject::class.java)
                val replayId = json.get("replayId")?.asString
                val replayUrl = json.get("replayUrl")?.asString

                if (!replayId.isNullOrBlank() && !replayUrl.isNullOrBlank()) {
                    UploadAuthNotifier.reportSuccess()
                    UploadResult.Success(replayId, replayUrl)
                } else {
                    logger.warn("Upload returned 2xx but missing replayId/replayUrl in response")
                    UploadResult.Error("Missing replay identifiers in API response")
                }
            } else {
                // The body's "error" field is preferred, and a JSON object without it gives
                // "Unknown error". A body that is not a JSON object, or an empty one that parses
                // to null, throws here and becomes e.g. "HTTP 500: " plus the raw body.
                val errorMsg = try {
                    val json = gson.fromJson(body, JsonObject::class.java)
                    json.get("error")?.asString ?: "Unknown error"
                } catch (e: Exception) {
                    "HTTP ${response.statusCode()}: $body"
                }
                // 401 and 403 are treated as key problems and go to the notifier instead of the
                // warning log.
                if (response.statusCode() != 401 && response.statusCode() != 403) {
                    logger.warn("Failed to upload replay: $errorMsg")
                } else {
                    UploadAuthNotifier.reportRejectedKey(logger, response.statusCode(), errorMsg)
                }
                UploadResult.Error(errorMsg)
            }
        } catch (e: Exception) {
            // Send failures such as timeouts or refused connections, as well as exceptions while
            // parsing a 2xx body, all end here as a "Network error" result.
            logger.error("Network error uploading replay: ${e.message}")
            UploadResult.Error("Network error: ${e.message}")
        }
    }

    private fun buildPayload(battle: CapturedBattle, serverName: String, serverIp: String): Map<String, Any?> {
        // Gson turns these nested maps into the request body, so the keys are the field names the
        // API sees. player2 is null only when both its uuid and name are null, and blank serverIp
        // or serverUuid values become null.
        return mapOf(
            "battleType" to battle.battleType,
            "format" to battle.format,
            "player1" to mapOf(
                "uuid" to battle.player1Uuid,
                "name" to battle.player1Name,
                "team" to battle.player1Team
            ),
            "player2" to if (battle.player2Uuid != null || battle.player2Name != null) mapOf(
                "uuid" to battle.player2Uuid,
                "name" to battle.player2Name,
                "team" to battle.player2Team
            ) else null,
            "winnerSide" to battle.winnerSide,
            "winnerName" to battle.winnerName,
            "turns" to battle.turns,
            "durationSeconds" to battle.durationSeconds,
            "battleLog" to battle.battleLog,
            "serverName" to serverName,
            "serverIp" to serverIp.ifBlank { null },
            "serverUuid" to ReplayConfigs.config.serverUuid.ifBlank { null }
        )
    }

    /**
     * Gracefully shutdown executor and close HTTP client.
     * Waits up to 30s for pending uploads to complete.
     */
    fun shutdown() {
        // New submissions are refused from here on (later uploadAsync calls reach the rejection
        // handler), while queued uploads keep running.
        executor.shutdown()
        try {
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                logger.warn("Upload executor did not terminate in 30s, forcing shutdown (${executor.queue.size} pending)")
                // The pending count is logged before shutdownNow interrupts the running upload and
                // discards the queued ones.
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            // If the waiting thread is interrupted, the remaining uploads are abandoned the same
            // way.
            executor.shutdownNow()
        }

        // The client is closed last so uploads still draining above can use it.
        client.close()
    }

    /**
     * Being sealed makes the when in uploadAsync exhaustive over exactly these two outcomes.
     */
    sealed class UploadResult {
        data class Success(val replayId: String, val replayUrl: String) : UploadResult()
        data class Error(val message: String) : UploadResult()
    }
}
