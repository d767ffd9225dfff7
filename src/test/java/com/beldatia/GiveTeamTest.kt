/*
 * These tests import teams from local pastes into player parties with /giveteam and /giveteamother
 * on a shared server where Steve is an operator. Lines such as "Steve: /giveteam" run as that
 * player, while lines without a name run from the console. Each test then reads the party from
 * Cobblemon storage to check what was stored. Refused requests must leave the party as it was.
 */
package com.beldatia

import com.beldatia.TestServer.consoleTold
import com.beldatia.TestServer.told
import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.api.pokemon.stats.Stats
import com.cobblemon.mod.common.pokemon.Gender
import com.cobblemon.mod.common.pokemon.Pokemon
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GiveTeamTest {
    private val host = TestServer.start().apply {
        handle("join Steve op")
        handle("join Alex")
    }

    /**
     * Walks every slot of the party and keeps only the filled ones.
     */
    private fun party(player: String): List<Pokemon> =
        Cobblemon.storage.getParty(host.player(player)).let { party -> (0 until party.size()).mapNotNull { party.get(it) } }

    @Test
    fun `giveteam replaces the party with the paste's team`() {
        // This one-Pokémon import is replaced by the next, since the later party holds exactly
        // five.
        TestServer.paste("old", "Pikachu")
        host.handle("Steve: /giveteam pokepast.es/old")
        host.told("Steve", "Successfully imported 1 Pokemon")
        // Trace: six sets are given and Missingno is not a species, so five are imported. The
        // "(eclipse)" prefix turns Flygon into Exogon, and Surusypia resolves as a custom species.
        // Rotom-Wash and Urshifu-Rapid-Strike become forms, and the held items map to three
        // different namespaces.
        TestServer.paste("team", """
            Chompy (Garchomp) (M) @ Leftovers
            Ability: Rough Skin
            Level: 50
            Shiny: Yes
            Happiness: 100
            EVs: 252 Atk / 4 SpD / 252 Spe
            Jolly Nature
            IVs: 0 SpA
            - Earthquake
            - Dragon Dance

            (eclipse) Flygon
            - U-turn

            Surusypia

            Rotom-Wash @ Apple

            Missingno

            Urshifu-Rapid-Strike @ Griseous Core
        """)
        host.handle("Steve: /giveteam https://pokepast.es/team")
        host.told("Steve", "Successfully imported 5 Pokemon to Steve's party!")

        val team = party("Steve")
        assertEquals(listOf("Garchomp", "Exogon", "Surusypia", "Rotom", "Urshifu"), team.map { it.species.name })
        val chomp = team[0]
        assertEquals("Chompy", chomp.nickname.string)
        assertEquals(Gender.MALE, chomp.gender)
        assertTrue(chomp.shiny)
        assertEquals(50, chomp.level)
        assertEquals(100, chomp.friendship)
        assertEquals("jolly", chomp.nature.name)
        assertEquals("roughskin", chomp.ability.template.name)
        assertEquals("cobblemon:leftovers", chomp.heldItem().toString())
        // Listed EVs and IVs are set, and stats not named on the IVs line default to 31.
        assertEquals(252, chomp.evs.getOrDefault(Stats.ATTACK))
        assertEquals(0, chomp.ivs.getOrDefault(Stats.SPECIAL_ATTACK))
        assertEquals(31, chomp.ivs.getOrDefault(Stats.SPEED))
        // Move names are stored in lower case without spaces, each with its full PP.
        assertEquals(listOf("earthquake" to 16, "dragondance" to 32), chomp.moveSet.moves.map { it.name to it.currentPp })
        // Imported Pokémon cannot be traded and carry an unbreedable flag.
        assertFalse(chomp.isTradeable)
        assertEquals(true, chomp.persistentData["unbreedable"])
        assertEquals(setOf("eclipse"), team[1].forcedAspects)
        assertEquals(setOf("eclipse"), team[2].forcedAspects)
        assertEquals("Wash", team[3].form.name)
        assertEquals("minecraft:apple", team[3].heldItem().toString())
        assertEquals("Rapid-Strike", team[4].form.name)
        assertEquals("genesisforms:griseous_core", team[4].heldItem().toString())
    }

    @Test
    fun `giveteam refuses other hosts, the console, non-operators, empty and missing pastes`() {
        val before = party("Steve")
        // Each case below is refused with its own message, so the party captured above must come
        // through unchanged.
        host.handle("Steve: /giveteam https://example.com/team")
        host.told("Steve", "Invalid URL. Please use a pokepast.es URL.")
        // With no player name the command runs from the console, which this command refuses.
        host.handle("/giveteam pokepast.es/team")
        host.consoleTold("This command must be run by a player.")
        host.handle("Alex: /giveteam pokepast.es/team")
        host.told("Alex", "Unknown or incomplete command")
        // A paste with only blank lines contains no sets.
        TestServer.paste("blank", "\n\n")
        host.handle("Steve: /giveteam pokepast.es/blank")
        host.told("Steve", "No Pokemon found in the paste.")
        host.handle("Steve: /giveteam pokepast.es/nothere")
        host.told("Steve", "Error fetching paste: HTTP error 404 for URL: pokepast.es/nothere")
        assertEquals(before, party("Steve"))
    }

    @Test
    fun `giveteamother gives another player a team and tells them`() {
        TestServer.paste("pika", "Pikachu @ Choice Scarf\n- Thunderbolt")
        host.handle("/giveteamother Alex pokepast.es/pika")
        host.told("Alex", "You received 1 Pokemon from a BeldaTia import!")
        host.consoleTold("Successfully imported 1 Pokemon to Alex's party!")
        assertEquals("cobblemon:choice_scarf", party("Alex").single().heldItem().toString())

        // An unknown player name is reported back to the console.
        host.handle("/giveteamother Nobody pokepast.es/pika")
        host.consoleTold("Could not find player: No player was found")
    }
}
