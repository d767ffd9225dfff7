/*
 * Keeps two case-insensitive lookup tables, read from a JSON file in the Fabric config directory:
 * one maps a base species to an eclipse variant, the other maps a custom name to a Cobblemon
 * species with optional aspects. initialize must run first, because it sets the file path, creates
 * the directory and then either parses the file or writes a default one and fills the tables from
 * it. Every lookup lowercases and trims its argument to match keys stored the same way. Setters
 * and removers change one table and then rewrite the whole file through save, while reload parses
 * into fresh maps and swaps them in only if parsing succeeds.
 */
package com.beldatia.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import net.fabricmc.loader.api.FabricLoader
import org.slf4j.LoggerFactory

/**
 * Eclipse Pokemon Configuration
 * Handles two types of mappings:
 * 
 * 1. eclipseMappings: Maps base pokemon to eclipse variants (requires (eclipse) prefix)
 *    Example: "flygon" → "exogon" means "(eclipse) Flygon" becomes "exogon"
 * 
 * 2. customSpecies: Direct mapping of custom names to Cobblemon species
 *    Example: "surusypia" → "surusypia" with aspect "eclipse" means "Surusypia" is recognized
 */
object EclipsePokemonConfig {
    private val logger = LoggerFactory.getLogger("BeldaTia")
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
    
    /**
     * lateinit, so calling reload or any setter or remover before initialize throws
     * UninitializedPropertyAccessException when the path is read.
     */
    private lateinit var configPath: Path
    
    // Maps base pokemon → eclipse variant (for "(eclipse) X" syntax)
    private val eclipseMappings = ConcurrentHashMap<String, EclipseMapping>()
    
    // Maps custom names directly → Cobblemon species (for recognizing unknown species)
    private val customSpeciesMappings = ConcurrentHashMap<String, CustomSpeciesMapping>()
    
    /**
     * Only eclipseSpecies is required; loadInto skips any entry whose eclipseSpecies is null or
     * empty.
     */
    data class EclipseMapping(
        val eclipseSpecies: String,
        val displayName: String? = null,
        val description: String? = null
    )
    
    /**
     * loadInto skips entries with a null or empty cobblemonSpecies; aspects stays null unless the
     * file or the default config supplies it.
     */
    data class CustomSpeciesMapping(
        val cobblemonSpecies: String,
        val displayName: String? = null,
        val description: String? = null,
        val aspects: List<String>? = null  // Optional aspects to add (e.g., ["eclipse"])
    )
    
    /**
     * Gives the file its JSON shape. The _comment fields are written out so the file explains
     * itself; when reading, they are parsed and then ignored.
     */
    private data class ConfigData(
        val _comment1: String = "Eclipse Pokemon mappings. Two types supported:",
        val _comment2: String = "1. 'eclipseMappings': Use (eclipse) prefix - '(eclipse) Flygon' becomes 'exogon'",
        val _comment3: String = "2. 'customSpecies': Direct mapping - 'Surusypia' becomes 'surusypia' (custom species)",
        val eclipseMappings: MutableMap<String, EclipseMapping> = mutableMapOf(),
        val customSpecies: MutableMap<String, CustomSpeciesMapping> = mutableMapOf()
    )
    
    fun initialize() {
        // The file ends up at beldatia/eclipse_pokemon.json inside the loader's config folder.
        val configDir = FabricLoader.getInstance().configDir.resolve("beldatia")
        configPath = configDir.resolve("eclipse_pokemon.json")
        
        try {
            // If this fails, the error is only logged and load still runs, so the read or write
            // that follows fails and logs on its own.
            Files.createDirectories(configDir)
        } catch (e: Exception) {
            logger.error("Failed to create config directory", e)
        }
        
        load()
    }
    
    /**
     * Reload the config from disk, replacing the current mappings
     */
    fun reload() {
        // Load into temporary maps first, then swap the contents in
        val tempEclipse = ConcurrentHashMap<String, EclipseMapping>()
        val tempCustom = ConcurrentHashMap<String, CustomSpeciesMapping>()
        
        // A file that cannot be read leaves the current mappings in place and fails the reload.
        loadInto(tempEclipse, tempCustom)?.let { throw it }
        
        // Clearing before putAll drops keys that were removed from the file; putAll alone would
        // keep them.
        eclipseMappings.clear()
        eclipseMappings.putAll(tempEclipse)
        customSpeciesMappings.clear()
        customSpeciesMappings.putAll(tempCustom)
        
        logger.info("Config reloaded. Eclipse mappings: ${eclipseMappings.size}, Custom species: ${customSpeciesMappings.size}")
    }
    
    private fun load() {
        // When no file exists, the tables are filled from the default object written to disk, not
        // by parsing.
        if (!Files.exists(configPath)) {
            createDefaultConfig()
            return
        }
        // The returned error is ignored here, so a file that cannot be parsed leaves the tables
        // empty after startup, with only the logged error.
        loadInto(eclipseMappings, customSpeciesMappings)
        logger.info("Loaded ${eclipseMappings.size} Eclipse mappings, ${customSpeciesMappings.size} custom species")
    }
    
    private fun loadInto(
        targetEclipse: MutableMap<String, EclipseMapping>,
        targetCustom: MutableMap<String, CustomSpeciesMapping>
    ): Exception? {
        return try {
            val json = Files.readString(configPath)
            // Gson returns null for an empty file, so an empty file gives zero mappings rather
            // than an error.
            val config = GSON.fromJson(json, ConfigData::class.java)
            
            if (config != null) {
                // Gson may leave fields null despite the declared types
                config.eclipseMappings?.forEach { (baseSpecies, mapping) ->
                    if (mapping?.eclipseSpecies?.isNotEmpty() == true) {
                        // Keys are stored normalized, so " Flygon " becomes "flygon", the same key
                        // the lookups compute. If two file keys normalize alike, the one read
                        // later overwrites the other.
                        targetEclipse[baseSpecies.lowercase().trim()] = mapping
                    }
                }
                config.customSpecies?.forEach { (customName, mapping) ->
                    if (mapping?.cobblemonSpecies?.isNotEmpty() == true) {
                        targetCustom[customName.lowercase().trim()] = mapping
                    }
                }
            }
            // null signals success to the caller; reload swaps maps only in this case.
            null
        } catch (e: Exception) {
            // Parsing finishes before anything is put, so malformed JSON leaves the targets
            // untouched. The error is returned for reload to report.
            logger.error("Failed to load Eclipse Pokemon config", e)
            e
        }
    }
    
    private fun createDefaultConfig() {
        val defaultConfig = ConfigData(
            eclipseMappings = mutableMapOf(
                "flygon" to EclipseMapping(
                    eclipseSpecies = "exogon",
                    displayName = "Exogon",
                    description = "Eclipse variant of Flygon. Use: (eclipse) Flygon"
                )
            ),
            customSpecies = mutableMapOf(
                "surusypia" to CustomSpeciesMapping(
                    cobblemonSpecies = "surusypia",
                    displayName = "Surusypia",
                    description = "Custom Eclipse evolution of Arbok. Use directly: Surusypia",
                    aspects = listOf("eclipse")
                ),
                "exogon" to CustomSpeciesMapping(
                    cobblemonSpecies = "exogon",
                    displayName = "Exogon",
                    description = "Custom Eclipse Pokemon. Use directly: Exogon",
                    aspects = listOf("eclipse")
                ),
                "arbok-eclipse" to CustomSpeciesMapping(
                    cobblemonSpecies = "arbok",
                    displayName = "Eclipse Arbok",
                    description = "Arbok with eclipse aspect.",
                    aspects = listOf("eclipse")
                ),
                "ekans-eclipse" to CustomSpeciesMapping(
                    cobblemonSpecies = "ekans",
                    displayName = "Eclipse Ekans",
                    description = "Ekans with eclipse aspect.",
                    aspects = listOf("eclipse")
                )
            )
        )
        
        try {
            val json = GSON.toJson(defaultConfig)
            Files.writeString(configPath, json)
            logger.info("Created default Eclipse Pokemon config at: $configPath")
            
            // These puts come after the write, so if writing the default fails, the catch skips
            // them and both tables stay empty for the session.
            eclipseMappings.putAll(defaultConfig.eclipseMappings.mapKeys { it.key.lowercase() })
            customSpeciesMappings.putAll(defaultConfig.customSpecies.mapKeys { it.key.lowercase() })
            
        } catch (e: Exception) {
            logger.error("Failed to create default Eclipse Pokemon config", e)
        }
    }
    
    // === Eclipse mapping methods ===
    
    fun hasEclipseMapping(baseSpecies: String?): Boolean {
        // null input answers false; "  Flygon" is looked up as "flygon".
        val key = baseSpecies?.lowercase()?.trim() ?: return false
        return eclipseMappings.containsKey(key)
    }
    
    fun getEclipseSpecies(baseSpecies: String?): String? {
        val key = baseSpecies?.lowercase()?.trim() ?: return null
        // Returns null both for null input and for a name with no mapping.
        return eclipseMappings[key]?.eclipseSpecies
    }
    
    fun getEclipseMapping(baseSpecies: String?): EclipseMapping? {
        val key = baseSpecies?.lowercase()?.trim() ?: return null
        return eclipseMappings[key]
    }
    
    /**
     * Returns a copy taken at call time, so later changes to the table do not show in it, and
     * callers cannot change the live table through it.
     */
    fun getAllEclipseMappings(): Map<String, EclipseMapping> = HashMap(eclipseMappings)
    
    fun getEclipseMappingCount(): Int = eclipseMappings.size
    
    // === Custom species methods ===
    
    fun hasCustomSpeciesMapping(speciesName: String?): Boolean {
        val key = speciesName?.lowercase()?.trim() ?: return false
        return customSpeciesMappings.containsKey(key)
    }
    
    fun getCustomSpecies(speciesName: String?): String? {
        val key = speciesName?.lowercase()?.trim() ?: return null
        return customSpeciesMappings[key]?.cobblemonSpecies
    }
    
    fun getCustomSpeciesMapping(speciesName: String?): CustomSpeciesMapping? {
        val key = speciesName?.lowercase()?.trim() ?: return null
        return customSpeciesMappings[key]
    }
    
    fun getAllCustomSpeciesMappings(): Map<String, CustomSpeciesMapping> = HashMap(customSpeciesMappings)
    
    fun getCustomSpeciesCount(): Int = customSpeciesMappings.size
    
    // === Compatibility methods ===
    
    @Deprecated("Use getAllEclipseMappings() instead", ReplaceWith("getAllEclipseMappings()"))
    fun getAllMappings(): Map<String, EclipseMapping> = getAllEclipseMappings()
    
    @Deprecated("Use getEclipseMappingCount() instead", ReplaceWith("getEclipseMappingCount()"))
    fun getMappingCount(): Int = getEclipseMappingCount()
    
    // === Modification methods ===
    
    fun setEclipseMapping(baseSpecies: String, eclipseSpecies: String) {
        // The new mapping has no displayName or description, so replacing an existing entry
        // discards them. The value is not checked: an empty eclipseSpecies is saved but dropped on
        // the next load.
        eclipseMappings[baseSpecies.lowercase().trim()] = EclipseMapping(eclipseSpecies)
        save()
    }
    
    fun setCustomSpeciesMapping(customName: String, cobblemonSpecies: String) {
        // Like setEclipseMapping: the replacement carries no displayName, description or aspects.
        customSpeciesMappings[customName.lowercase().trim()] = CustomSpeciesMapping(cobblemonSpecies)
        save()
    }
    
    fun removeEclipseMapping(baseSpecies: String) {
        // The file is rewritten even when no entry had the key.
        eclipseMappings.remove(baseSpecies.lowercase().trim())
        save()
    }
    
    fun removeCustomSpeciesMapping(customName: String) {
        customSpeciesMappings.remove(customName.lowercase().trim())
        save()
    }
    
    /**
     * Writes a snapshot of both tables as they are in memory. The file's keys become their
     * normalized lowercase form and the _comment fields return to their defaults. If the write
     * fails, the error is only logged, so memory keeps the change but the file does not.
     */
    private fun save() {
        val config = ConfigData(
            eclipseMappings = eclipseMappings.toMutableMap(),
            customSpecies = customSpeciesMappings.toMutableMap()
        )
        
        try {
            val json = GSON.toJson(config)
            // Files.writeString with no options creates the file or truncates the existing one
            // before writing.
            Files.writeString(configPath, json)
        } catch (e: Exception) {
            logger.error("Failed to save Eclipse Pokemon config", e)
        }
    }
}
