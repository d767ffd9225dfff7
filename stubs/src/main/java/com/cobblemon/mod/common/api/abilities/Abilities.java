package com.cobblemon.mod.common.api.abilities;

import com.cobblemon.mod.common.api.Priority;
import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.Map;
import standin.StandInData;

/** Stand-in for Cobblemon's ability registry, filled from the stand-in data file. */
public final class Abilities {
    private static final Map<String, AbilityTemplate> BY_NAME = new HashMap<>();

    static {
        for (JsonElement name : StandInData.section("abilities").getAsJsonArray()) {
            BY_NAME.put(name.getAsString(), new AbilityTemplate(name.getAsString()));
        }
    }

    private Abilities() {}

    public static AbilityTemplate get(String name) {
        return BY_NAME.get(name);
    }

    public record AbilityTemplate(String name) {
        public String getDisplayName() {
            return "cobblemon.ability." + name;
        }

        /**
         * The priority argument is ignored in this stub, while the Ability that Cobblemon creates
         * keeps it.
         */
        public Ability create(boolean forced, Priority priority) {
            return new Ability(this, forced);
        }
    }

    public record Ability(AbilityTemplate template, boolean forced) {}
}
