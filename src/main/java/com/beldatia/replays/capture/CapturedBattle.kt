/*
 * Immutable record of one finished battle: each side's id, name and team, the winner, turn count,
 * duration and log, with side two's fields nullable.
 */
package com.beldatia.replays.capture

data class CapturedBattle(
    val battleType: String,
    val format: String,
    val player1Uuid: String,
    val player1Name: String,
    val player1Team: List<String>,
    val player2Uuid: String?,
    val player2Name: String?,
    val player2Team: List<String>?,
    val winnerSide: Int,
    val winnerName: String?,
    val turns: Int,
    val durationSeconds: Int,
    val battleLog: String
)
