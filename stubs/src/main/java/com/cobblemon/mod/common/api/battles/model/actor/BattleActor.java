package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import net.minecraft.class_5250;

/** Stand-in for Cobblemon's BattleActor: a named side of a battle and its Pokémon. */
public class BattleActor {
    private final class_5250 name;
    private final List<BattlePokemon> pokemonList;

    public BattleActor(class_5250 name, List<BattlePokemon> pokemonList) {
        this.name = name;
        this.pokemonList = pokemonList;
    }

    public class_5250 getName() {
        return name;
    }

    public List<BattlePokemon> getPokemonList() {
        return pokemonList;
    }
}
