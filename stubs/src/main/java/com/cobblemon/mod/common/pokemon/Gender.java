package com.cobblemon.mod.common.pokemon;

/** Stand-in for Cobblemon's genders. */
public enum Gender { MALE, FEMALE, GENDERLESS }
