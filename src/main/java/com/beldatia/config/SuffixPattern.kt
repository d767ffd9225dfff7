package com.beldatia.config

/**
 * Pattern for matching items by suffix.
 */
data class SuffixPattern(
    val keepAsIs: Boolean = false,        // If true, keeps item name unchanged (e.g., Mega Stones ending in "ite")
    val dropLast: Int = 0,                // Drop N characters from the end of the item name
    val appendSuffix: String = "",        // Append suffix after dropping
    val insertBefore: String = "",        // Insert character before suffix (e.g., "_" for fire_memory)
    val namespace: String? = null         // Optional custom namespace
)
