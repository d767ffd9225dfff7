package com.cobblemon.mod.common.api.pokemon.stats;

/** Stand-in for Cobblemon's stats. */
public enum Stats { HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED }
