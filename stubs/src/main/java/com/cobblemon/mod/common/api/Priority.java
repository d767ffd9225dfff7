package com.cobblemon.mod.common.api;

/** Stand-in for Cobblemon's event priorities, highest first. */
public enum Priority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
