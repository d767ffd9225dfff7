/*
 * These tests check the text handling without a server: the Showdown parser, the species name
 * resolver and the exporter. The parser turns paste text into sets, and the resolver maps a
 * species name to a base species with aspects and properties. The exporter writes converted
 * Pokémon back to text, which makes a round trip through conversion.
 */
package com.beldatia

import com.beldatia.parser.BeldaTiaParser
import com.beldatia.parser.ShowdownExporter
import com.beldatia.parser.SpeciesResolver
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ParserTest {
    /**
     * `single` requires the line to produce exactly one set.
     */
    private fun firstLine(line: String) =
        BeldaTiaParser.parse(line).single().run { listOf(nickname, species, gender, item, isEclipsePokemon) }

    @Test
    fun `the first line gives nickname, species, gender, item and the eclipse prefix`() {
        assertEquals(listOf("Chompy", "Garchomp", "F", "Life Orb", false), firstLine("Chompy (Garchomp) (F) @ Life Orb"))
        assertEquals(listOf(null, "Pikachu", "M", null, false), firstLine("Pikachu (M)"))
        // A bare parenthesised name is read as the species, not a nickname.
        assertEquals(listOf(null, "Pikachu", null, null, false), firstLine("(Pikachu)"))
        // The eclipse prefix matches regardless of case and is not part of the species.
        assertEquals(listOf(null, "Flygon", null, "Choice Scarf", true), firstLine("(ECLIPSE) Flygon @ Choice Scarf"))
    }

    @Test
    fun `later lines give ability, level, shiny, happiness, stats, nature and moves`() {
        // Trace: CRLF line endings are accepted. "fifty" is not a number, so the level stays 100.
        // EV stat names match regardless of case, and unnamed EVs become 0 while unnamed IVs
        // become 31. Hidden Power's bracket is dropped. En and em dashes count as move bullets,
        // the undashed "Stealth Rock," line is also read as a move, and trailing commas are
        // removed.
        val team = BeldaTiaParser.parse(
            "Garchomp\r\nAbility: Rough Skin\r\nLevel: fifty\r\nShiny: no\r\nHappiness: 0\r\nEVs: 252 atk / 4 SpD / 252 Spe\r\n" +
                "IVs: 0 Atk\r\nAdamant Nature\r\n- Earthquake\r\n– Hidden Power [Fire]\r\n— Outrage,\r\nStealth Rock,\r\n\r\n\r\nPikachu",
        )
        assertEquals(listOf("Garchomp", "Pikachu"), team.map { it.species })
        val chomp = team[0]
        assertEquals(listOf("Rough Skin", 100, false, 0, "Adamant"), listOf(chomp.ability, chomp.level, chomp.shiny, chomp.happiness, chomp.nature))
        assertEquals(mapOf("hp" to 0, "atk" to 252, "def" to 0, "spa" to 0, "spd" to 4, "spe" to 252), chomp.evs)
        assertEquals(listOf(31, 0), listOf(chomp.ivs["hp"], chomp.ivs["atk"]))
        assertEquals(listOf("Earthquake", "Hidden Power", "Outrage", "Stealth Rock"), chomp.moves)
    }

    @Test
    fun `species names resolve to a base species with aspects and properties`() {
        // Regional suffixes become aspects, while forms such as appliance, bull breed, orb forme
        // and gender become properties.
        fun resolved(name: String) = SpeciesResolver.resolve(name).run { Triple(baseSpecies, aspects, properties) }
        assertEquals(Triple("rotom", setOf<String>(), mapOf("appliance" to "wash")), resolved("Rotom-Wash"))
        assertEquals(Triple("tauros", setOf("paldean"), mapOf("bull_breed" to "blaze")), resolved("Tauros-Paldea-Fire"))
        assertEquals(Triple("ninetales", setOf("alolan"), mapOf<String, String>()), resolved("Ninetales-Alola"))
        assertEquals(Triple("mrmime", setOf("galarian"), mapOf<String, String>()), resolved("Mr. Mime-Galar"))
        assertEquals(Triple("giratina", setOf<String>(), mapOf("orb_forme" to "origin")), resolved("Giratina-Origin"))
        assertEquals(Triple("landorus", setOf("therian"), mapOf<String, String>()), resolved("Landorus-Therian"))
        assertEquals(Triple("meowstic", setOf<String>(), mapOf("gender" to "female")), resolved("Meowstic-F"))
        // Punctuation, spaces and symbols are removed, and ♀ becomes "f".
        assertEquals(listOf("porygonz", "mrmime", "nidoranf"), listOf("Porygon-Z", "Mr. Mime", "Nidoran♀").map { resolved(it).first })
    }

    @Test
    fun `the exporter writes form, nickname, gender and item, and only lines that differ from the defaults`() {
        // Each set is converted to a Cobblemon Pokémon first, so the export reflects the stored
        // values.
        val team = BeldaTiaParser.parse(
            """
            Bolt (Rotom-Wash) @ Choice Scarf
            Ability: Levitate
            Level: 50
            Shiny: Yes
            Happiness: 70
            EVs: 4 HP / 252 SpA
            Modest Nature
            IVs: 0 Atk / 30 Spe
            - Hydro Pump

            Meowstic-F
            - Thunder Wave
            """.trimIndent(),
        ).map { it.toCobblemonPokemon()!! }
        // Bolt keeps every line that differs from the defaults. Meowstic-F comes back as a gender,
        // Meowstic (F). Ability, Tera Type and nature are always written, and moves use the stored
        // names, so "Hydro Pump" becomes "Hydropump".
        assertEquals(
            """
            Bolt (Rotom-Wash) @ Choice Scarf
            Ability: Levitate
            Level: 50
            Shiny: Yes
            Tera Type: Electric
            Happiness: 70
            EVs: 4 HP / 252 SpA
            Modest Nature
            IVs: 0 Atk / 30 Spe
            - Hydropump

            Meowstic (F)
            Ability: Prankster
            Tera Type: Psychic
            Hardy Nature
            - Thunderwave
            """.trimIndent(),
            ShowdownExporter.exportTeam(team),
        )
    }
}
