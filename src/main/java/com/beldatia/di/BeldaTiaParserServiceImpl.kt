package com.beldatia.di

import com.beldatia.parser.BeldaTiaParser
import com.beldatia.parser.ShowdownPokemon

/**
 * Default implementation that delegates to the BeldaTiaParser object.
 * Stateless - all parsing logic resides in the underlying object.
 */
class BeldaTiaParserServiceImpl : BeldaTiaParserService {
    /**
     * Null content is passed on unchanged; BeldaTiaParser.parse decides how null or empty input
     * is handled.
     */
    override fun parse(content: String?): List<ShowdownPokemon> {
        return BeldaTiaParser.parse(content)
    }
}
