package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for Minecraft's PlayerManager: the online players. */
public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public List<class_3222> method_14571() {
        return players;
    }

    /**
     * Exact match here; Minecraft compares names ignoring case.
     */
    public class_3222 getPlayer(String name) {
        return players.stream().filter(p -> p.method_5477().getString().equals(name)).findFirst().orElse(null);
    }
}
