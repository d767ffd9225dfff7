/*
 * Passes every configuration call straight to the EclipsePokemonConfig singleton, so any number of
 * instances read and change one shared set of mappings. Two groups of mappings are handled:
 * eclipse mappings looked up by base species, and custom species mappings looked up by a custom
 * name. Loading, reloading and the handling of null or unknown names are left entirely to the
 * singleton.
 */
package com.beldatia.di

import com.beldatia.config.EclipsePokemonConfig

/**
 * Default implementation that delegates to the EclipsePokemonConfig singleton.
 */
class EclipsePokemonConfigServiceImpl : EclipsePokemonConfigService {

    override fun initialize() {
        EclipsePokemonConfig.initialize()
    }

    override fun reload() {
        EclipsePokemonConfig.reload()
    }

    // Eclipse species mappings
    override fun hasEclipseMapping(baseSpecies: String?): Boolean {
        // A null baseSpecies is passed through unchanged; the singleton decides what is returned
        // for it.
        return EclipsePokemonConfig.hasEclipseMapping(baseSpecies)
    }

    override fun getEclipseSpecies(baseSpecies: String?): String? {
        return EclipsePokemonConfig.getEclipseSpecies(baseSpecies)
    }

    override fun getEclipseMapping(baseSpecies: String?): EclipsePokemonConfig.EclipseMapping? {
        return EclipsePokemonConfig.getEclipseMapping(baseSpecies)
    }

    override fun getAllEclipseMappings(): Map<String, EclipsePokemonConfig.EclipseMapping> {
        return EclipsePokemonConfig.getAllEclipseMappings()
    }

    override fun getEclipseMappingCount(): Int {
        return EclipsePokemonConfig.getEclipseMappingCount()
    }

    // Custom species mappings
    override fun hasCustomSpeciesMapping(speciesName: String?): Boolean {
        return EclipsePokemonConfig.hasCustomSpeciesMapping(speciesName)
    }

    override fun getCustomSpecies(speciesName: String?): String? {
        return EclipsePokemonConfig.getCustomSpecies(speciesName)
    }

    override fun getCustomSpeciesMapping(speciesName: String?): EclipsePokemonConfig.CustomSpeciesMapping? {
        return EclipsePokemonConfig.getCustomSpeciesMapping(speciesName)
    }

    override fun getAllCustomSpeciesMappings(): Map<String, EclipsePokemonConfig.CustomSpeciesMapping> {
        return EclipsePokemonConfig.getAllCustomSpeciesMappings()
    }

    override fun getCustomSpeciesCount(): Int {
        return EclipsePokemonConfig.getCustomSpeciesCount()
    }

    // Mutations
    override fun setEclipseMapping(baseSpecies: String, eclipseSpecies: String) {
        // This changes the shared singleton state, so the new mapping is seen by callers of every
        // instance, not just this one.
        EclipsePokemonConfig.setEclipseMapping(baseSpecies, eclipseSpecies)
    }

    override fun setCustomSpeciesMapping(customName: String, cobblemonSpecies: String) {
        EclipsePokemonConfig.setCustomSpeciesMapping(customName, cobblemonSpecies)
    }

    override fun removeEclipseMapping(baseSpecies: String) {
        EclipsePokemonConfig.removeEclipseMapping(baseSpecies)
    }

    /**
     * Removal also acts on the shared state, so it affects all instances at once.
     */
    override fun removeCustomSpeciesMapping(customName: String) {
        EclipsePokemonConfig.removeCustomSpeciesMapping(customName)
    }

    // Legacy compatibility
    @Deprecated("Use getAllEclipseMappings()")
    override fun getAllMappings(): Map<String, EclipsePokemonConfig.EclipseMapping> {
        // Forwards to the singleton's own legacy method rather than to getAllEclipseMappings on
        // this class, so any difference between the two comes from the singleton.
        return EclipsePokemonConfig.getAllMappings()
    }

    @Deprecated("Use getEclipseMappingCount()")
    override fun getMappingCount(): Int {
        // Likewise forwards to the singleton's legacy counter, not to getEclipseMappingCount.
        return EclipsePokemonConfig.getMappingCount()
    }
}
