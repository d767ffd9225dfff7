package com.beldatia.config

/**
 * Root configuration for item mappings.
 * Contains custom item mappings, suffix patterns, and form item namespace.
 */
data class ItemMappingsConfig(
    val formItemNamespace: String = "genesisforms",
    val customMappings: Map<String, ItemMapping> = defaultMappings,
    val suffixPatterns: Map<String, SuffixPattern> = defaultSuffixPatterns
) {
    /**
     * Keys here use the normalized form produced by getItemMapping. Exact mappings are checked
     * before suffix patterns. Stones like "charizarditex" end in "itex" rather than "ite", so they
     * need explicit entries. For example, "mewtwonitey" maps to "mewtwonite-y". These defaults are
     * also what gets written to the config file on the first run.
     */
    companion object {
        /**
         * Default exact mappings for non-standard item names.
         */
        val defaultMappings = mapOf(
            // Ogerpon Masks
            "cornerstonemask" to ItemMapping("genesisforms", "cornerstone_mask"),
            "hearthflamemask" to ItemMapping("genesisforms", "hearthflame_mask"),
            "wellspringmask" to ItemMapping("genesisforms", "wellspring_mask"),
            "tealmask" to ItemMapping("genesisforms", "teal_mask"),
            // Mega Stones
            "charizarditex" to ItemMapping("genesisforms", "charizardite-x"),
            "charizarditey" to ItemMapping("genesisforms", "charizardite-y"),
            "mewtwonitex" to ItemMapping("genesisforms", "mewtwonite-x"),
            "mewtwonitey" to ItemMapping("genesisforms", "mewtwonite-y"),
            // Primal Orbs
            "redorb" to ItemMapping("genesisforms", "red_orb"),
            "blueorb" to ItemMapping("genesisforms", "blue_orb"),
            // Drives
            "shockdrive" to ItemMapping("genesisforms", "shock_drive"),
            "burndrive" to ItemMapping("genesisforms", "burn_drive"),
            "chilldrive" to ItemMapping("genesisforms", "chill_drive"),
            "dousedrive" to ItemMapping("genesisforms", "douse_drive"),
            // Rusted weapons
            "rustedsword" to ItemMapping("genesisforms", "rusted_sword"),
            "rustedshield" to ItemMapping("genesisforms", "rusted_shield"),
            // Origin forms
            "adamantcrystal" to ItemMapping("genesisforms", "adamant_crystal"),
            "lustrousglobe" to ItemMapping("genesisforms", "lustrous_globe"),
            "griseouscore" to ItemMapping("genesisforms", "griseous_core"),
            // Booster Energy
            "boosterenergy" to ItemMapping("genesisforms", "booster_energy")
        )

        /**
         * Default suffix patterns for Mega Stones, Z-Crystals, Memories and plates.
         */
        val defaultSuffixPatterns = mapOf(
            "ite" to SuffixPattern(keepAsIs = true),      // Mega Stones: kept as-is
            "iumz" to SuffixPattern(dropLast = 1, appendSuffix = "-z"),  // Z-Crystals: firiumz -> firium-z
            "memory" to SuffixPattern(insertBefore = "_"), // Memories: firememory -> fire_memory
            "plate" to SuffixPattern(insertBefore = "_")   // Arceus plates: flameplate -> flame_plate
        )
    }
}
