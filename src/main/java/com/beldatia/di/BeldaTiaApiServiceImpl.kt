package com.beldatia.di

import com.cobblemon.mod.common.pokemon.Pokemon
import com.beldatia.api.BeldaTiaAPI
import com.beldatia.parser.ShowdownPokemon
import java.nio.file.Path
import java.util.concurrent.CompletableFuture

/**
 * Default implementation that delegates to the BeldaTiaAPI object.
 * Accepts a logger service.
 */
class BeldaTiaApiServiceImpl(
    private val logger: BeldaTiaLoggerService
) : BeldaTiaApiService {

    /**
     * The cache belongs to the BeldaTiaAPI object, so all instances share one cache and
     * clearCache empties it for every caller.
     */
    override fun initCache(configDir: Path) {
        BeldaTiaAPI.initCache(configDir)
    }

    override fun clearCache() {
        BeldaTiaAPI.clearCache()
    }

    override fun fetchAndParse(url: String): List<Pokemon> {
        return BeldaTiaAPI.fetchAndParse(url)
    }

    /**
     * The future from BeldaTiaAPI is returned as is, with no extra threading or error handling
     * added at this layer.
     */
    override fun fetchAndParseAsync(url: String): CompletableFuture<List<Pokemon>> {
        return BeldaTiaAPI.fetchAndParseAsync(url)
    }

    override fun fetchPasteContent(urlString: String): String {
        return BeldaTiaAPI.fetchPasteContent(urlString)
    }

    override fun parseShowdownFormat(showdownText: String): List<Pokemon> {
        return BeldaTiaAPI.parseShowdownFormat(showdownText)
    }

    override fun parseToShowdown(showdownText: String): List<ShowdownPokemon> {
        return BeldaTiaAPI.parseToShowdown(showdownText)
    }

    override fun isValidBeldaTiaUrl(url: String?): Boolean {
        return BeldaTiaAPI.isValidBeldaTiaUrl(url)
    }

    override fun convertToRawUrl(url: String): String {
        return BeldaTiaAPI.convertToRawUrl(url)
    }
}
