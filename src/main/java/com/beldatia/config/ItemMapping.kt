package com.beldatia.config

/**
 * Represents a mapping from a Showdown item name to a Minecraft item.
 */
data class ItemMapping(
    val namespace: String,
    val itemId: String
)
