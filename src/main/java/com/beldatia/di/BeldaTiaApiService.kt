package com.beldatia.di

import com.cobblemon.mod.common.pokemon.Pokemon
import com.beldatia.parser.ShowdownPokemon
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/**
 * Interface for the BeldaTia API client.
 * Provides methods for fetching and parsing paste content.
 */
interface BeldaTiaApiService {

    // Cache lifecycle
    fun initCache(configDir: Path)
    fun clearCache()

    // Fetch and parse (sync or async)
    fun fetchAndParse(url: String): List<Pokemon>
    fun fetchAndParseAsync(url: String): CompletableFuture<List<Pokemon>>

    // Granular operations
    fun fetchPasteContent(urlString: String): String
    fun parseShowdownFormat(showdownText: String): List<Pokemon>
    /**
     * Returns parsed Showdown entries, not Cobblemon Pokemon as parseShowdownFormat does.
     */
    fun parseToShowdown(showdownText: String): List<ShowdownPokemon>

    // URL utilities
    fun isValidBeldaTiaUrl(url: String?): Boolean
    /**
     * Takes a non-null URL, unlike isValidBeldaTiaUrl, so callers must null-check before
     * converting.
     */
    fun convertToRawUrl(url: String): String
}
