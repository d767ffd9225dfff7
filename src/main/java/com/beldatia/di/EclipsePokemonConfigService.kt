package com.beldatia.di

import com.beldatia.config.EclipsePokemonConfig

/**
 * Interface for managing Eclipse Pokemon configuration.
 * Provides methods for loading, querying, and modifying species mappings.
 */
interface EclipsePokemonConfigService {

    // Initialization
    fun initialize()
    /**
     * Both calls go straight to the shared EclipsePokemonConfig singleton, so what reload does to
     * previously returned maps depends on that object.
     */
    fun reload()

    // Eclipse species mappings (base name -> eclipse name)
    fun hasEclipseMapping(baseSpecies: String?): Boolean
    fun getEclipseSpecies(baseSpecies: String?): String?
    fun getEclipseMapping(baseSpecies: String?): EclipsePokemonConfig.EclipseMapping?
    fun getAllEclipseMappings(): Map<String, EclipsePokemonConfig.EclipseMapping>
    fun getEclipseMappingCount(): Int

    // Custom species mappings (custom eclipse name -> cobblemon base species)
    fun hasCustomSpeciesMapping(speciesName: String?): Boolean
    fun getCustomSpecies(speciesName: String?): String?
    fun getCustomSpeciesMapping(speciesName: String?): EclipsePokemonConfig.CustomSpeciesMapping?
    fun getAllCustomSpeciesMappings(): Map<String, EclipsePokemonConfig.CustomSpeciesMapping>
    fun getCustomSpeciesCount(): Int

    // Mutations
    fun setEclipseMapping(baseSpecies: String, eclipseSpecies: String)
    /**
     * Keyed by the custom name, not the base species, so this is the reverse direction of
     * setEclipseMapping.
     */
    fun setCustomSpeciesMapping(customName: String, cobblemonSpecies: String)
    fun removeEclipseMapping(baseSpecies: String)
    fun removeCustomSpeciesMapping(customName: String)

    // Legacy compatibility (deprecated)
    @Deprecated("Use getAllEclipseMappings()")
    fun getAllMappings(): Map<String, EclipsePokemonConfig.EclipseMapping>
    /**
     * Legacy aliases; new callers should use the Eclipse-prefixed methods named in each
     * deprecation message.
     */
    @Deprecated("Use getEclipseMappingCount()")
    fun getMappingCount(): Int
}
