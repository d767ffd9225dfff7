/*
 * These tests run the capture service directly on hand-built battles, without the test server.
 * `battle` puts one actor on each side with a turn count and a raw log, and `capture` is then
 * given the winners and losers. The checks cover how the raw log is cleaned, which battles are
 * dropped, and how the winner's side is worked out.
 */
package com.beldatia

import com.beldatia.di.ServiceLocator
import com.cobblemon.mod.common.api.battles.model.PokemonBattle
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies
import com.cobblemon.mod.common.battles.actor.PlayerBattleActor
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon
import com.cobblemon.mod.common.pokemon.Pokemon
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.server.MinecraftServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * Without PER_CLASS, JUnit makes a new instance per test, so these actors and Pokémon are rebuilt
 * each time.
 */
class BattleCaptureTest {
    private val capture = ServiceLocator.captureService
    private val server = MinecraftServer()
    private val sparky = Pokemon().apply {
        species = PokemonSpecies.getByName("pikachu")
        nickname = class_2561.method_43470("Sparky")
    }
    /**
     * Steve owns Sparky, so Sparky's UUID in the log can be resolved to the nickname.
     */
    private val steve = PlayerBattleActor(class_3222(server, "Steve", 0), listOf(BattlePokemon(sparky)))
    private val alex = PlayerBattleActor(class_3222(server, "Alex", 0), listOf())
    /**
     * A plain BattleActor rather than a PlayerBattleActor, used to stand for a non-player side.
     */
    private val wild = BattleActor(class_2561.method_43470("Wild Pokémon"), listOf())

    private fun battle(turns: Int, side1: BattleActor = steve, side2: BattleActor = alex, log: List<String> = listOf()) =
        PokemonBattle(
            PokemonBattle.Format(PokemonBattle.BattleType("singles")),
            PokemonBattle.Side(listOf(side1)), PokemonBattle.Side(listOf(side2)), true, turns, log,
        )

    @Test
    fun `the log drops status lines, keeps one HP line a run, removes false faints and names UUIDs`() {
        // Identifies Sparky the way the raw log does, with a position prefix plus UUID; capture
        // swaps the UUID for the nickname.
        val me = "p1a: ${sparky.uuid}"
        // Trace: the update block, request, pp_update, error, JSON winner and end lines all go. Of
        // Sparky's 150/300 then 50/100 only the last survives, and Garchomp keeps 120/300.
        // Sparky's "0 fnt" has no faint line, so it is dropped. Garchomp's is kept because a faint
        // follows, and the win UUID becomes Steve.
        val log = listOf(
            "update\nsideupdate\np1", "|request|{\"active\":[]}", "|pp_update|x", "|error|[Invalid choice] x",
            "|switch|$me|Pikachu|100/100", "|move|p2a: Garchomp|Earthquake|$me",
            "|-damage|$me|150/300", "|-damage|$me|50/100", "|move|$me|Thunderbolt|p2a: Garchomp",
            "|-damage|p2a: Garchomp|200/300", "|-damage|p2a: Garchomp|120/300", "|turn|2",
            "|-damage|$me|0 fnt", "|-damage|p2a: Garchomp|0 fnt", "|faint|p2a: Garchomp",
            "|win|${steve.uuid}", "{\"winner\":\"Steve\"}", "end",
        )
        val captured = capture.capture(battle(4, log = log), listOf(steve), listOf(alex))!!
        assertEquals(
            listOf(
                "|switch|p1a: Sparky|Pikachu|100/100", "|move|p2a: Garchomp|Earthquake|p1a: Sparky",
                "|-damage|p1a: Sparky|50/100", "|move|p1a: Sparky|Thunderbolt|p2a: Garchomp",
                "|-damage|p2a: Garchomp|120/300", "|turn|2", "|-damage|p2a: Garchomp|0 fnt",
                "|faint|p2a: Garchomp", "|win|Steve",
            ),
            captured.battleLog.lines(),
        )
        // Side 1 wins because Steve is on side one. The team lists species, not the nickname.
        assertEquals(listOf(1, 60, listOf("Pikachu")), listOf(captured.winnerSide, captured.durationSeconds, captured.player1Team))
    }

    @Test
    fun `battles under four turns or without a player on side one are dropped, and the winner's side is found`() {
        // Three turns is under the minimum of four, and a wild actor on side one means no player
        // there, so both give null.
        assertNull(capture.capture(battle(3), listOf(steve), listOf(alex)))
        assertNull(capture.capture(battle(4, side1 = wild), listOf(steve), listOf(wild)))
        // The side comes from where the winners stand: Alex is on side two here, and no winners at
        // all gives 0.
        assertEquals(2, capture.capture(battle(4), listOf(alex), listOf(steve))!!.winnerSide)
        assertEquals(0, capture.capture(battle(4), listOf(), listOf(steve, alex))!!.winnerSide)
        // A wild winner on side two still yields side 2. With no UUID, player 2 takes the actor's
        // display name.
        val vsWild = capture.capture(battle(4, side2 = wild), listOf(wild), listOf(steve))!!
        assertEquals(listOf(2, null, "Wild Pokémon"), listOf(vsWild.winnerSide, vsWild.player2Uuid, vsWild.player2Name))
    }
}
