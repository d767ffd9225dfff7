package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

/** Stand-in for Cobblemon's party store: six slots. */
public class PlayerPartyStore {
    private final Pokemon[] slots = new Pokemon[6];

    public int size() {
        return slots.length;
    }

    public synchronized Pokemon get(int slot) {
        return slots[slot];
    }

    /** Puts the Pokémon in the first empty slot; false when the party is full. */
    public synchronized boolean add(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = pokemon;
                return true;
            }
        }
        return false;
    }

    public synchronized boolean remove(Pokemon pokemon) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == pokemon) {
                slots[i] = null;
                return true;
            }
        }
        return false;
    }
}
