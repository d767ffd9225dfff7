/*
 * Turns pasted team text, in the Showdown-style export layout these rules read, into a list of
 * ShowdownPokemon objects. parse normalises line endings and splits the text into blocks at blank
 * lines. Each block goes to parsePokemonBlock, where the first line gives species, nickname, item,
 * gender and an optional Eclipse prefix. Each later line is matched by parseLine, and EV and IV
 * lines are filled in by parseStats. The parser is a stateless object apart from its logger and
 * compiled pattern.
 */
package com.beldatia.parser

import java.util.regex.Pattern
import org.slf4j.LoggerFactory

object BeldaTiaParser {
    private val logger = LoggerFactory.getLogger("BeldaTia")

    fun parse(content: String?): List<ShowdownPokemon> {
        if (content == null || content.isEmpty()) return emptyList()

        // CRLF and lone CR are turned into LF first, so the blank-line split below works the same
        // for Windows and old Mac text.
        val normalizedContent = content.replace("\r\n", "\n").replace("\r", "\n")
        // One or more empty lines separate Pokemon, so each remaining non-blank chunk is one
        // candidate entry.
        val pokemonBlocks = normalizedContent.split("\n\n+".toRegex()).map { it.trim() }.filter { it.isNotEmpty() }

        val pokemonList = mutableListOf<ShowdownPokemon>()

        for (block in pokemonBlocks) {
            val pokemon = parsePokemonBlock(block)
            if (pokemon != null && pokemon.species != null) {
                logger.debug("Parsed Pokemon: ${pokemon.displayName}")
                pokemonList.add(pokemon)
            }
        }

        return pokemonList
    }

    private fun parsePokemonBlock(block: String): ShowdownPokemon? {
        val pokemon = ShowdownPokemon()
        val lines = block.split("\n")

        if (lines.isEmpty()) return null

        parseFirstLine(lines[0].trim(), pokemon)

        // A block whose first line gives no species is dropped whole, and its other lines are
        // never read.
        if (pokemon.species.isNullOrEmpty()) return null

        for (i in 1 until lines.size) {
            val line = lines[i].trim()
            if (line.isEmpty()) continue
            parseLine(line, pokemon)
        }

        return pokemon
    }

    private fun parseFirstLine(line: String, pokemon: ShowdownPokemon) {
        var workingLine = line

        if (workingLine.lowercase().startsWith("(eclipse)")) {
            pokemon.isEclipsePokemon = true
            // The prefix "(eclipse)" is 9 characters long, so the rest of the line starts at index
            // 9.
            workingLine = workingLine.substring(9).trim()
            logger.info("Detected Eclipse Pokemon prefix")
        }

        // The item is taken off first, so parentheses inside an item name cannot be mistaken for
        // the species.
        if (workingLine.contains("@")) {
            val parts = workingLine.split("@", limit = 2)
            workingLine = parts[0].trim()
            pokemon.item = parts[1].trim()
        }

        if (workingLine.endsWith("(M)")) {
            pokemon.gender = "M"
            workingLine = workingLine.dropLast(3).trim()
        } else if (workingLine.endsWith("(F)")) {
            pokemon.gender = "F"
            workingLine = workingLine.dropLast(3).trim()
        }

        // "Nickname (Species)" form: the last parenthesised part holds the species
        if (workingLine.contains("(") && workingLine.contains(")")) {
            val lastOpen = workingLine.lastIndexOf("(")
            val lastClose = workingLine.lastIndexOf(")")

            // For example, "Sparky (Pikachu)" has lastOpen 7 > 0, which gives species Pikachu and
            // nickname Sparky. A lone "(Pikachu)" has lastOpen 0 and goes to the branch below.
            if (lastOpen < lastClose && lastOpen > 0) {
                val inParens = workingLine.substring(lastOpen + 1, lastClose).trim()
                val beforeParens = workingLine.substring(0, lastOpen).trim()

                // A leftover "(M)" or "(F)" is still treated as gender here, so the text before it
                // becomes the species.
                if (inParens != "M" && inParens != "F" && inParens.isNotEmpty()) {
                    pokemon.species = inParens
                    pokemon.nickname = if (beforeParens.isNotEmpty()) beforeParens else null
                } else {
                    pokemon.species = beforeParens
                }
            } else if (lastOpen == 0 && lastClose == workingLine.length - 1) {
                pokemon.species = workingLine.substring(1, workingLine.length - 1).trim()
            } else {
                pokemon.species = workingLine
            }
        } else {
            pokemon.species = workingLine
        }

        pokemon.species = pokemon.species?.trim()
        pokemon.nickname = pokemon.nickname?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun parseLine(line: String, pokemon: ShowdownPokemon) {
        val lineLower = line.lowercase()

        when {
            lineLower.startsWith("ability:") -> {
                // The offsets 8, 6, 6, 10 and 10 in these branches are the lengths of their
                // labels, colon included.
                pokemon.ability = line.substring(8).trim()
            }

            lineLower.startsWith("level:") -> {
                // A missing or non-numeric level falls back to 100, and happiness below falls back
                // to 255.
                pokemon.level = line.substring(6).trim().toIntOrNull() ?: 100
            }

            lineLower.startsWith("shiny:") -> {
                val value = line.substring(6).trim().lowercase()
                pokemon.shiny = value == "yes" || value == "true"
            }

            lineLower.startsWith("tera type:") -> {
                pokemon.teraType = line.substring(10).trim()
            }

            lineLower.startsWith("happiness:") -> {
                pokemon.happiness = line.substring(10).trim().toIntOrNull() ?: 255
            }

            lineLower.startsWith("evs:") -> {
                parseStats(line.substring(4), pokemon.evs)
            }

            lineLower.startsWith("ivs:") -> {
                parseStats(line.substring(4), pokemon.ivs)
            }

            lineLower.endsWith("nature") -> {
                // For example, "Adamant Nature" is cut at the case-insensitive position of
                // "nature", which leaves "Adamant".
                pokemon.nature = line.substring(0, lineLower.indexOf("nature")).trim()
            }

            // Hyphen, en dash and em dash bullets are all accepted as move markers.
            line.startsWith("-") || line.startsWith("–") || line.startsWith("—") -> {
                var move = line.substring(1).trim()
                if (move.contains("[")) {
                    // Any bracketed suffix is cut off, so "Thunderbolt [Electric]" becomes
                    // "Thunderbolt".
                    move = move.substring(0, move.indexOf("[")).trim()
                }
                move = move.trimEnd(',', ';')
                if (move.isNotEmpty()) {
                    pokemon.moves.add(move)
                }
            }

            // A line that only ends in a comma, with no bullet, is also read as a move.
            lineLower.endsWith(",") -> {
                val move = line.dropLast(1).trim()
                if (move.isNotEmpty()) {
                    pokemon.moves.add(move)
                }
            }
        }
    }

    /**
     * The pattern matches pairs such as "252 Atk", and the stat name is matched
     * case-insensitively.
     */
    private val STAT_PATTERN = Pattern.compile("(\\d+)\\s*(HP|Atk|Def|SpA|SpD|Spe)\\b", Pattern.CASE_INSENSITIVE)

    private fun parseStats(statString: String, stats: MutableMap<String, Int>) {
        val matcher = STAT_PATTERN.matcher(statString)
        while (matcher.find()) {
            val value = matcher.group(1).toInt()
            val stat = matcher.group(2).lowercase()
            // Each stat is written under a lowercase key, and a later pair for the same stat
            // overwrites an earlier one.
            when (stat) {
                "hp" -> stats["hp"] = value
                "atk" -> stats["atk"] = value
                "def" -> stats["def"] = value
                "spa" -> stats["spa"] = value
                "spd" -> stats["spd"] = value
                "spe" -> stats["spe"] = value
            }
        }
    }
}
