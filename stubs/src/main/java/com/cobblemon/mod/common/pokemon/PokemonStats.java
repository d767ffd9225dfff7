package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.EnumMap;

/** Stand-in for Cobblemon's EVs and IVs: a value a stat. */
public class PokemonStats extends EnumMap<Stats, Integer> {
    public PokemonStats() {
        super(Stats.class);
    }

    public int getOrDefault(Stats stat) {
        return getOrDefault(stat, 0);
    }
}
