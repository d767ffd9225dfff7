package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

/** Stand-in for Cobblemon's main object: only its Pokémon storage. */
public final class Cobblemon {
    public static final PokemonStoreManager storage = new PokemonStoreManager();

    private Cobblemon() {}
}
