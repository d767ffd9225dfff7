/*
 * getActors returns a new list of side1's actors followed by side2's.
 */
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for Cobblemon's PokemonBattle: a plain holder that the stand-in server fills. */
public record PokemonBattle(Format format, Side side1, Side side2, boolean isPvP, int turn, List<String> showdownMessages) {
    public record Format(BattleType battleType) {}

    public record BattleType(String name) {}

    public record Side(List<BattleActor> actors) {}

    public List<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(side1.actors());
        actors.addAll(side2.actors());
        return actors;
    }
}
