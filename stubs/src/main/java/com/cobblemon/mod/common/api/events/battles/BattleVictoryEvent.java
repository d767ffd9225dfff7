package com.cobblemon.mod.common.api.events.battles;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import java.util.List;

/** Stand-in for Cobblemon's battle victory event. */
public record BattleVictoryEvent(PokemonBattle battle, List<BattleActor> winners, List<BattleActor> losers) {}
