package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

/** Stand-in for Cobblemon's BattlePokemon: a party Pokémon taking part in a battle. */
public record BattlePokemon(UUID uuid, Pokemon originalPokemon, Pokemon effectedPokemon) {
    public BattlePokemon(Pokemon pokemon) {
        this(pokemon.getUuid(), pokemon, pokemon);
    }
}
