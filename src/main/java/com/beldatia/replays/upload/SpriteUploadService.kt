/*
 * Uploads PNG sprite files from the mod's config sprites directory to the replay API, skipping
 * files whose content was already sent. A public call queues a scan on a single background thread.
 * The scan then checks each file's name and size, compares its SHA-256 hash with a JSON tracking
 * file, and posts new or changed files as base64 JSON. Key problems and successful uploads are
 * passed to UploadAuthNotifier. The tracking map is loaded once per scan and rewritten after every
 * successful upload.
 */
package com.beldatia.replays.upload

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.beldatia.di.BeldaTiaLoggerService
import com.beldatia.replays.config.ReplayConfigs
import net.fabricmc.loader.api.FabricLoader
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Uploads custom Pokémon sprites from the config sprites directory to the replay API.
 */
class SpriteUploadService(
    private val logger: BeldaTiaLoggerService
) {
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * One worker thread runs scans one at a time, so two scans never read or write the tracking
     * file at once.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(30))
        .build()
    
    private val configDir = FabricLoader.getInstance().configDir.resolve("eclipse_playback")
    private val spritesDir = configDir.resolve("sprites")
    /**
     * Maps "name-type" keys to the hex hash of the last content that uploaded successfully.
     */
    private val trackingFile = configDir.resolve("sprites-uploaded.json")
    
    companion object {
        private const val API_URL = "https://replays-api.example/api/battles.php"
        // 51200 bytes: a 51200-byte file is uploaded and a 51201-byte file is skipped.
        private const val MAX_FILE_SIZE = 50L * 1024 // 50KB
    }
    
    /**
     * Scan sprites directory and upload any new/modified sprites.
     */
    fun uploadNewSprites() {
        if (!Files.exists(spritesDir)) {
            try {
                Files.createDirectories(spritesDir)
                logger.info("Created sprites directory: $spritesDir")
            } catch (e: Exception) {
                logger.warn("Could not create sprites directory: ${e.message}")
            }
            // A directory that was only just created is empty, so no scan is queued on this call.
            return
        }
        
        // Returns at once; any exception from the scan is logged here and ends that scan.
        executor.submit {
            try {
                processSprites()
            } catch (e: Exception) {
                logger.error("Failed to process sprites: ${e.message}")
            }
        }
    }
    
    private fun processSprites() {
        // Without a key, the scan stops before reading any sprite, and the notifier records and
        // reports the problem.
        val apiKey = ReplayConfigs.config.effectiveApiKey ?: run {
            UploadAuthNotifier.reportMissingKey(logger)
            return
        }
        
        val uploaded = loadTracking()
        var uploadCount = 0
        
        // Lists only the top level of the directory, not subfolders.
        Files.list(spritesDir).use { stream ->
            stream.filter { it.fileName.toString().endsWith(".png", ignoreCase = true) }
                .forEach { file ->
                    val fileName = file.fileName.toString().lowercase()
                    
                    // Parse name and type from filename
                    val match = Regex("^(.+)-(front|back)\\.png$").find(fileName)
                    // Names are lowercased first and the first group is greedy, so
                    // "Mr-Mime-BACK.PNG" gives name "mr-mime" and type "back".
                    if (match == null) {
                        logger.warn("Skipping sprite with invalid name format: $fileName (expected: name-front.png or name-back.png)")
                        return@forEach
                    }
                    
                    val pokemonName = match.groupValues[1]
                    val spriteType = match.groupValues[2]
                    
                    // Check file size
                    val fileSize = Files.size(file)
                    if (fileSize > MAX_FILE_SIZE) {
                        logger.warn("Skipping sprite $fileName: file too large (${fileSize / 1024}KB > 50KB)")
                        return@forEach
                    }
                    
                    // Calculate hash
                    val bytes = Files.readAllBytes(file)
                    // Content is compared by hash, not by modification time, so editing a file and
                    // restoring its old bytes does not trigger an upload.
                    val fileHash = hashBytes(bytes)
                    
                    // Check if already uploaded
                    val trackingKey = "$pokemonName-$spriteType"
                    // A missing key or a different hash means the file is new or changed and must
                    // be sent.
                    if (uploaded[trackingKey] == fileHash) {
                        return@forEach // Already uploaded, skip
                    }
                    
                    // Encode to base64
                    val base64 = Base64.getEncoder().encodeToString(bytes)
                    
                    // Upload
                    val success = uploadSprite(apiKey, pokemonName, spriteType, base64)
                    if (success) {
                        uploaded[trackingKey] = fileHash
                        // Saving after each upload keeps earlier successes recorded even if a
                        // later file throws and ends the loop.
                        saveTracking(uploaded)
                        uploadCount++
                    }
                }
        }
        
        if (uploadCount > 0) {
            logger.info("Uploaded $uploadCount custom sprite(s)")
        }
    }
    
    private fun uploadSprite(apiKey: String, pokemonName: String, spriteType: String, base64Data: String): Boolean {
        val config = ReplayConfigs.config
        
        val payload = mapOf(
            "pokemonName" to pokemonName,
            "spriteType" to spriteType,
            "spriteData" to base64Data
        )
        
        val request = HttpRequest.newBuilder()
            .uri(URI.create("$API_URL?action=upload_sprite"))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .header("X-API-Key", apiKey)
            .header("X-Server-UUID", config.serverUuid)
            .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(payload)))
            .build()
        
        return try {
            val response = client.send(request, HttpResponse.BodyHandlers.ofString())
            // Any 2xx counts as success and clears a key problem reported earlier.
            if (response.statusCode() in 200..299) {
                logger.info("Uploaded sprite: $pokemonName-$spriteType")
                UploadAuthNotifier.reportSuccess()
                true
            } else {
                val errorMsg = try {
                    // If the body is empty or not JSON, the parse or the following get throws, and
                    // the message falls back to the HTTP status.
                    val json = gson.fromJson(response.body(), JsonObject::class.java)
                    json.get("error")?.asString ?: "Unknown error"
                } catch (e: Exception) {
                    "HTTP ${response.statusCode()}"
                }
                // Auth failures go to the notifier, which logs once and limits chat warnings.
                // Other failures are only logged here.
                if (response.statusCode() == 401 || response.statusCode() == 403) {
                    UploadAuthNotifier.reportRejectedKey(logger, response.statusCode(), errorMsg)
                } else {
                    logger.warn("Failed to upload sprite $pokemonName-$spriteType: $errorMsg")
                }
                false
            }
        } catch (e: Exception) {
            logger.error("Network error uploading sprite: ${e.message}")
            false
        }
    }
    
    private fun hashBytes(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Formats each byte as two lowercase hex digits; negative bytes print as ff and similar,
        // so 32 digest bytes give a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
    
    private fun loadTracking(): MutableMap<String, String> {
        // A missing tracking file, or one that cannot be read or parsed, gives an empty map, so
        // every valid sprite is uploaded again.
        if (!Files.exists(trackingFile)) return mutableMapOf()
        return try {
            val type = object : TypeToken<MutableMap<String, String>>() {}.type
            // Gson returns null for empty content, hence the fallback.
            gson.fromJson(Files.readString(trackingFile), type) ?: mutableMapOf()
        } catch (e: Exception) {
            mutableMapOf()
        }
    }
    
    private fun saveTracking(data: Map<String, String>) {
        try {
            // Overwrites the whole file with the full map each time.
            Files.writeString(trackingFile, gson.toJson(data))
        } catch (e: Exception) {
            logger.warn("Could not save sprite tracking: ${e.message}")
        }
    }
    
    fun shutdown() {
        executor.shutdown()
        try {
            // Lets a running scan finish for up to 15 seconds, then interrupts it.
            if (!executor.awaitTermination(15, TimeUnit.SECONDS)) {
                executor.shutdownNow()
            }
        } catch (e: InterruptedException) {
            executor.shutdownNow()
        }
    }
}
