/*
 * Loads, holds and writes the replay settings as pretty-printed JSON in a folder under the Fabric
 * config directory. initialize creates that folder, then either reads and normalizes the file or
 * writes defaults when it is absent, and reload just repeats it. update swaps the held config
 * through a caller-supplied function and saves at once. A load failure leaves defaults in memory,
 * while a save failure is only logged.
 */
package com.beldatia.replays.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File IO + in-memory holder for [ReplayConfig].
 */
object ReplayConfigs {
    private val logger: Logger = LoggerFactory.getLogger("BeldaTia")
    private val gson: Gson =
        GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .serializeNulls()
            .create()

    private val configDir: Path = FabricLoader.getInstance().configDir.resolve("eclipse_playback")
    private val configFile: Path = configDir.resolve("replays.json")

    var config: ReplayConfig = ReplayConfig()
        private set

    fun initialize() {
        try {
            if (!Files.exists(configDir)) Files.createDirectories(configDir)
            if (Files.exists(configFile)) {
                val content = Files.readString(configFile)
                // fromJson yields null for empty content, which normalize turns into an
                // all-default config.
                config = normalize(gson.fromJson(content, ReplayConfig::class.java))
                // Rewrite files that lack the newer fields.
                if (!hasField(content, "apiKey") || !hasField(content, "apiKeyHelp")) save()
            } else {
                save()
            }
        } catch (e: Exception) {
            logger.warn("Could not load replay config: ${e.message}")
            // Malformed JSON lands here too, so the file stays untouched and only memory falls
            // back to defaults.
            config = ReplayConfig()
        }
    }

    fun reload() = initialize()

    fun update(updater: (ReplayConfig) -> ReplayConfig) {
        config = updater(config)
        // The new config stays in memory even if this write fails.
        save()
    }

    private fun normalize(raw: ReplayConfig?): ReplayConfig {
        // Null-coalescing below fills any field that Gson left null despite its non-null Kotlin
        // type.
        if (raw == null) return ReplayConfig()
        val defaults = ReplayConfig()
        return ReplayConfig(
            enabled = raw.enabled,
            serverName = raw.serverName ?: defaults.serverName,
            serverIp = raw.serverIp ?: defaults.serverIp,
            serverUuid = raw.serverUuid ?: defaults.serverUuid,
            // Always reset to the default help text.
            apiKeyHelp = defaults.apiKeyHelp,
            // Keep existing tokens.
            apiKey = raw.apiKey,
            broadcastToServer = raw.broadcastToServer,
            broadcastFormat = raw.broadcastFormat ?: defaults.broadcastFormat,
        )
    }

    private fun hasField(content: String, name: String): Boolean =
        try {
            JsonParser.parseString(content).asJsonObject.has(name)
        } catch (_: Exception) {
            // Unparseable content or a non-object top level counts as a missing field, so
            // initialize rewrites the file.
            false
        }

    private fun save() {
        try {
            // serializeNulls writes an unset apiKey as an explicit null, so the key stays visible
            // in the file.
            Files.writeString(configFile, gson.toJson(config))
        } catch (e: Exception) {
            logger.warn("Could not save replay config: ${e.message}")
        }
    }
}
