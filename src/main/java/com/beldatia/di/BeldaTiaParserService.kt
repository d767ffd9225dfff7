package com.beldatia.di

import com.beldatia.parser.ShowdownPokemon

/**
 * Interface for the Beldatia parser service.
 * Provides methods for parsing Showdown format text.
 */
interface BeldaTiaParserService {
    /**
     * Content is nullable, so callers need not check before parsing.
     */
    fun parse(content: String?): List<ShowdownPokemon>
}
