package com.cobblemon.mod.common.api.pokemon;

import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.Map;
import standin.StandInData;

/** Stand-in for Cobblemon's natures, filled from the stand-in data file. */
public final class Natures {
    private static final Map<String, Nature> BY_NAME = new HashMap<>();

    static {
        for (JsonElement name : StandInData.section("natures").getAsJsonArray()) {
            BY_NAME.put(name.getAsString(), new Nature(name.getAsString()));
        }
    }

    private Natures() {}

    public static Nature getNature(String name) {
        return BY_NAME.get(name);
    }

    /**
     * Holds only the name, while Cobblemon's Nature also carries its raised and lowered stats.
     */
    public record Nature(String name) {
        public String getDisplayName() {
            return "cobblemon.nature." + name;
        }
    }
}
