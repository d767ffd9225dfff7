/*
 * Adds beyond four are dropped; reads get copies.
 */
package com.cobblemon.mod.common.api.moves;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Cobblemon's MoveSet: up to four moves. */
public class MoveSet {
    private final List<Moves.Move> moves = new ArrayList<>();

    public void clear() {
        moves.clear();
    }

    public void add(Moves.Move move) {
        if (moves.size() < 4) moves.add(move);
    }

    public List<Moves.Move> getMoves() {
        return List.copyOf(moves);
    }
}
