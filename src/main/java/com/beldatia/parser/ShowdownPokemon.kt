/*
 * Turns one parsed team entry into a Cobblemon Pokemon, or null when no species is set or none can
 * be found. toCobblemonPokemon picks the species name through the eclipse and custom mappings,
 * resolves it to a base species plus aspects, builds the Pokemon, and then runs the apply steps in
 * a fixed order. Most steps catch their own errors and log a warning, so one bad trait leaves the
 * rest of the Pokemon intact. The result is healed, hides its held item, and is marked
 * non-tradeable and flagged unbreedable.
 */
package com.beldatia.parser

import com.cobblemon.mod.common.api.Priority
import com.cobblemon.mod.common.api.abilities.Abilities
import com.cobblemon.mod.common.api.moves.Moves
import com.cobblemon.mod.common.api.pokemon.Natures
import com.cobblemon.mod.common.api.pokemon.PokemonProperties
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.beldatia.config.EclipsePokemonConfig
import com.beldatia.config.ItemMappings

import net.minecraft.class_1792
import net.minecraft.class_1799
import net.minecraft.class_1802
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_7923

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ShowdownPokemon {
    var nickname: String? = null
    var species: String? = null
    var gender: String? = null
    var item: String? = null
    var ability: String? = null
    /**
     * Defaults of level 100, happiness 255, zero EVs and 31 IVs are what the Pokemon gets when the
     * parsed entry leaves them out.
     */
    var level: Int = 100
    var shiny: Boolean = false
    var teraType: String? = null
    var nature: String? = null
    var happiness: Int = 255
    var isEclipsePokemon: Boolean = false
    
    /**
     * Keys must be hp, atk, def, spa, spd and spe, the names applyStats reads; the same holds for
     * ivs.
     */
    val evs: MutableMap<String, Int> = mutableMapOf(
        "hp" to 0, "atk" to 0, "def" to 0, "spa" to 0, "spd" to 0, "spe" to 0
    )
    val ivs: MutableMap<String, Int> = mutableMapOf(
        "hp" to 31, "atk" to 31, "def" to 31, "spa" to 31, "spd" to 31, "spe" to 31
    )
    /**
     * Moves are applied in list order, and names that cannot be found are skipped.
     */
    val moves: MutableList<String> = mutableListOf()
    
    /**
     * A nickname equal to the species is not repeated, so "Sparky" on "Pikachu" gives "Sparky
     * (Pikachu)" but "Pikachu" on "Pikachu" gives "Pikachu".
     */
    val displayName: String
        get() = if (!nickname.isNullOrEmpty() && nickname != species) {
            "$nickname ($species)"
        } else {
            species ?: "Unknown"
        }
    
    fun toCobblemonPokemon(): Pokemon? {
        val actualSpecies = resolveActualSpecies() ?: return null
        val speciesInfo = SpeciesResolver.resolve(actualSpecies.first)
        // Aspects from the custom species mapping are merged into the resolved set, so both reach
        // applyAspectsAndProperties.
        speciesInfo.aspects.addAll(actualSpecies.second)
        
        val cobblemonSpecies = findCobblemonSpecies(speciesInfo.baseSpecies) ?: return null
        
        val pokemon = Pokemon().apply {
            setSpecies(cobblemonSpecies)
            level = this@ShowdownPokemon.level
        }
        
        // Species and level are set before these steps, and heal runs after them, so it works on
        // the final stats.
        applyAspectsAndProperties(pokemon, speciesInfo)
        applyBasicTraits(pokemon)
        applyAbility(pokemon)
        applyHeldItem(pokemon)
        applyStats(pokemon)
        applyMoves(pokemon)
        applyFriendship(pokemon)
        markAsImported(pokemon)
        
        pokemon.isHeldItemVisible = false
        pokemon.heal()
        
        return pokemon
    }
    
    /**
     * The eclipse mapping runs first and the custom mapping runs on its result, so a custom entry
     * can target an eclipse name. This returns null only when species is null; a missing eclipse
     * mapping keeps the original name.
     */
    private fun resolveActualSpecies(): Pair<String, Set<String>>? {
        var actualSpecies = species ?: return null
        val customAspects = mutableSetOf<String>()
        
        if (isEclipsePokemon) {
            val eclipseSpecies = EclipsePokemonConfig.getEclipseSpecies(actualSpecies)
            if (eclipseSpecies != null) {
                actualSpecies = eclipseSpecies
            } else {
                logger.warn("Eclipse Pokemon '$species' has no mapping in config!")
            }
        }
        
        val customMapping = EclipsePokemonConfig.getCustomSpeciesMapping(actualSpecies)
        if (customMapping != null) {
            actualSpecies = customMapping.cobblemonSpecies
            customMapping.aspects?.let { customAspects.addAll(it) }
        }
        
        return actualSpecies to customAspects
    }
    
    /**
     * The second lookup strips hyphens, spaces and apostrophes, so "Farfetch'd" is retried as
     * "Farfetchd" and "Ho-Oh" as "HoOh".
     */
    private fun findCobblemonSpecies(baseSpecies: String): Species? {
        val result = PokemonSpecies.getByName(baseSpecies)
            ?: PokemonSpecies.getByName(baseSpecies.replace("-", "").replace(" ", "").replace("'", ""))
        
        if (result == null) {
            logger.warn("Could not find species: $baseSpecies (original: $species)")
        }
        return result
    }
    
    private fun applyAspectsAndProperties(pokemon: Pokemon, speciesInfo: SpeciesResolver.SpeciesInfo) {
        if (speciesInfo.aspects.isNotEmpty()) {
            try {
                // The forced aspects the Pokemon already has are kept, and the new ones are added
                // to them.
                val currentAspects = pokemon.forcedAspects.toMutableSet()
                currentAspects.addAll(speciesInfo.aspects)
                pokemon.forcedAspects = currentAspects
            } catch (e: Exception) {
                logger.warn("Could not apply aspects: ${e.message}")
            }
        }
        
        if (speciesInfo.properties.isNotEmpty()) {
            try {
                // A properties map such as {form=alolan} becomes the string "form=alolan", with
                // one space between pairs.
                val propsString = speciesInfo.properties.entries
                    .joinToString(" ") { "${it.key}=${it.value}" }
                PokemonProperties.parse(propsString, " ", "=").apply(pokemon)
            } catch (e: Exception) {
                logger.warn("Could not apply properties: ${e.message}")
            }
        }
    }
    
    private fun applyBasicTraits(pokemon: Pokemon) {
        if (!nickname.isNullOrEmpty()) {
            pokemon.nickname = class_2561.method_43470(nickname!!)
        }
        
        gender?.let {
            // Any value other than m, male, f or female, such as "N", gives GENDERLESS.
            pokemon.gender = when (it.lowercase()) {
                "m", "male" -> Gender.MALE
                "f", "female" -> Gender.FEMALE
                else -> Gender.GENDERLESS
            }
        }
        
        pokemon.shiny = shiny
        
        teraType?.let {
            // "Fire" becomes "tera_type=fire" and is applied through the property parser.
            PokemonProperties.parse("tera_type=${it.lowercase()}", " ", "=").apply(pokemon)
        }
        
        nature?.let {
            // An unknown nature name leaves the Pokemon's existing nature unchanged.
            Natures.getNature(it.lowercase())?.let { natureObj ->
                pokemon.nature = natureObj
            }
        }
    }
    
    private fun applyAbility(pokemon: Pokemon) {
        ability?.let { abilityName ->
            val abilityId = abilityName.lowercase().replace(" ", "").replace("-", "")
            try {
                Abilities.get(abilityId)?.let { ability ->
                    pokemon.updateAbility(ability.create(false, Priority.LOWEST))
                }
            } catch (e: Exception) {
                logger.warn("Could not set ability: $abilityName")
            }
        }
    }
    
    private fun applyHeldItem(pokemon: Pokemon) {
        val itemName = item ?: return
        // "King's Rock" becomes "kings_rock", which is the id used for the cobblemon and minecraft
        // lookups.
        val normalized = itemName.lowercase().replace(" ", "_").replace("-", "_").replace("'", "")
        
        try {
            val mcItem = resolveItem(itemName, normalized)
            if (mcItem != null && mcItem != class_1802.field_8162) {
                pokemon.swapHeldItem(class_1799(mcItem), false, false)
            } else {
                logger.warn("Could not find item: $itemName")
            }
        } catch (e: Exception) {
            logger.warn("Could not set item: $itemName - ${e.message}")
        }
    }
    
    /**
     * The config mapping is looked up by the raw name, and the registry is looked up by the
     * normalized id. Candidates are tried in order: the mapping, the cobblemon namespace, then
     * minecraft. Any result equal to field_8162 counts as not found.
     */
    private fun resolveItem(showdownName: String, normalizedId: String): class_1792? {
        val mapping = ItemMappings.getItemMapping(showdownName)
        val namespaces = listOf(
            mapping?.let { it.namespace to it.itemId },
            "cobblemon" to normalizedId,
            "minecraft" to normalizedId
        )
        
        for (ns in namespaces) {
            // This skips the mapping slot when the item has no config entry.
            ns ?: continue
            val item = class_7923.field_41178.method_10223(class_2960.method_60655(ns.first, ns.second))
            if (item != class_1802.field_8162) return item
        }
        return null
    }
    
    private fun applyStats(pokemon: Pokemon) {
        pokemon.setEV(Stats.HP, evs["hp"] ?: 0)
        pokemon.setEV(Stats.ATTACK, evs["atk"] ?: 0)
        pokemon.setEV(Stats.DEFENCE, evs["def"] ?: 0)
        pokemon.setEV(Stats.SPECIAL_ATTACK, evs["spa"] ?: 0)
        pokemon.setEV(Stats.SPECIAL_DEFENCE, evs["spd"] ?: 0)
        pokemon.setEV(Stats.SPEED, evs["spe"] ?: 0)
        
        pokemon.setIV(Stats.HP, ivs["hp"] ?: 31)
        pokemon.setIV(Stats.ATTACK, ivs["atk"] ?: 31)
        pokemon.setIV(Stats.DEFENCE, ivs["def"] ?: 31)
        pokemon.setIV(Stats.SPECIAL_ATTACK, ivs["spa"] ?: 31)
        pokemon.setIV(Stats.SPECIAL_DEFENCE, ivs["spd"] ?: 31)
        pokemon.setIV(Stats.SPEED, ivs["spe"] ?: 31)
    }
    
    private fun applyMoves(pokemon: Pokemon) {
        // Clearing first means only the listed moves remain, not the species' default moves.
        pokemon.moveSet.clear()
        moves.forEach { moveName ->
            val moveId = moveName.lowercase().replace(" ", "").replace("-", "").replace("'", "")
            val move = Moves.getByName(moveId)
            if (move != null) {
                // Each PP boost stage adds a fifth of the base PP
                val ppBoosts = 3
                // Integer division: base 10 gives 10 + 30/5 = 16, and base 5 gives 5 + 15/5 = 8.
                val boostedPP = move.pp + (move.pp * ppBoosts / 5)
                pokemon.moveSet.add(move.create(boostedPP, ppBoosts))
            } else {
                logger.warn("Could not find move: $moveName (tried: $moveId)")
            }
        }
    }
    
    private fun applyFriendship(pokemon: Pokemon) {
        try {
            // The happiness value, 255 by default, is applied as a friendship property; a failure
            // leaves friendship unchanged.
            PokemonProperties.parse("friendship=$happiness", " ", "=").apply(pokemon)
        } catch (e: Exception) {
            logger.warn("Could not set friendship: ${e.message}")
        }
    }
    
    private fun markAsImported(pokemon: Pokemon) {
        // This is set before the try, so the Pokemon stays non-tradeable even if writing the flags
        // fails.
        pokemon.isTradeable = false
        try {
            pokemon.persistentData.method_10556("beldatia_unbreedable", true)
            pokemon.persistentData.method_10556("unbreedable", true)
            pokemon.persistentData.method_10556("neutered", true)
        } catch (e: Exception) {
            logger.warn("Could not set unbreedable flag: ${e.message}")
        }
    }
    
    companion object {
        /**
         * One logger, named "BeldaTia", is shared by every instance.
         */
        private val logger: Logger = LoggerFactory.getLogger("BeldaTia")
    }
}
