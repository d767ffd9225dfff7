package com.beldatia.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Singleton manager for item mappings configuration.
 * Loads the JSON config file and provides item resolution.
 */
object ItemMappings {
    private val logger: Logger = LoggerFactory.getLogger("BeldaTia")
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    private val configDir: Path = FabricLoader.getInstance().configDir.resolve("eclipse_playback")
    private val configFile: Path = configDir.resolve("item_mappings.json")

    var config: ItemMappingsConfig = ItemMappingsConfig()
        private set

    /**
     * Initializes and loads the item mappings config.
     */
    fun initialize() {
        try {
            if (!Files.exists(configDir)) {
                Files.createDirectories(configDir)
            }

            if (Files.exists(configFile)) {
                val content = Files.readString(configFile)
                // Gson returns null for an empty file, which falls back to defaults. Gson also
                // skips Kotlin default values, so fields missing from the JSON can end up null.
                config = gson.fromJson(content, ItemMappingsConfig::class.java)
                    ?: ItemMappingsConfig()
            } else {
                // On the first run, the defaults are written out so there is a file to edit.
                save()
            }
        } catch (e: Exception) {
            logger.warn("Could not load item mappings config: ${e.message}")
            // After any read or parse failure, only the in-memory config is reset. The file on
            // disk is left as it was.
            config = ItemMappingsConfig()
        }
    }

    /**
     * Reloads the item mappings from disk.
     */
    fun reload() {
        initialize()
    }

    /**
     * Saves the current config to disk.
     */
    private fun save() {
        try {
            Files.writeString(configFile, gson.toJson(config))
        } catch (e: Exception) {
            logger.warn("Could not save item mappings config: ${e.message}")
        }
    }

    /**
     * Resolves a Showdown item name to its Minecraft item mapping.
     * Priority:
     * 1. Exact match mapping
     * 2. Suffix pattern match
     * 3. Return null if no match
     *
     * @param showdownName The Showdown item name (e.g., "Choice Specs")
     * @return The item mapping, or null if not found
     */
    fun getItemMapping(showdownName: String): ItemMapping? {
        // Keys are matched in a normalized form: lowercase with spaces, hyphens, underscores and
        // apostrophes removed. For example, "Choice Specs" becomes "choicespecs". Keys in the
        // config file must use this same form.
        val showdownId = showdownName.lowercase()
            .replace(" ", "")
            .replace("-", "")
            .replace("_", "")
            .replace("'", "")

        // 1. Check exact mappings (Gson may leave the maps null)
        config.customMappings?.get(showdownId)?.let {
            return it
        }

        // 2. Check suffix patterns
        val patterns = config.suffixPatterns ?: return null
        // The first suffix that matches wins, in the map's iteration order, so a shorter suffix
        // placed earlier hides a longer one.
        for ((suffix, pattern) in patterns) {
            if (showdownId.endsWith(suffix)) {
                val namespace = pattern.namespace ?: config.formItemNamespace
                val itemId = when {
                    // keepAsIs takes precedence over insertBefore and dropLast.
                    pattern.keepAsIs -> showdownId
                    pattern.insertBefore.isNotEmpty() -> {
                        // For example, "firememory" gives the base "fire", which becomes
                        // "fire_memory".
                        val base = showdownId.substring(0, showdownId.length - suffix.length)
                        "$base${pattern.insertBefore}$suffix"
                    }
                    pattern.dropLast > 0 -> {
                        // For example, "firiumz" loses its last character and gains "-z", giving
                        // "firium-z".
                        showdownId.dropLast(pattern.dropLast) + pattern.appendSuffix
                    }
                    else -> showdownId
                }
                return ItemMapping(namespace, itemId)
            }
        }

        // 3. No match
        return null
    }
}
