package com.cobblemon.mod.common.api.moves;

import com.google.gson.JsonElement;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import standin.StandInData;

/** Stand-in for Cobblemon's move registry, filled from the stand-in data file. */
public final class Moves {
    private static final Map<String, MoveTemplate> BY_NAME = new HashMap<>();

    static {
        for (Map.Entry<String, JsonElement> move : StandInData.section("moves").getAsJsonObject().entrySet()) {
            BY_NAME.put(move.getKey(), new MoveTemplate(move.getKey(), move.getValue().getAsInt()));
        }
    }

    private Moves() {}

    public static MoveTemplate getByName(String name) {
        return BY_NAME.get(name);
    }

    public record MoveTemplate(String name, int pp) {
        public Move create(int currentPp, int raisedPpStages) {
            return new Move(this, currentPp, raisedPpStages);
        }
    }

    public record Move(MoveTemplate template, int currentPp, int raisedPpStages) {
        public String getName() {
            return template.name();
        }

        /** The move's translation key; the server holds no translations. */
        public class_5250 getDisplayName() {
            // Gives literal text of the key, where Cobblemon gives a translatable text for it.
            return class_2561.method_43470("cobblemon.move." + template.name());
        }
    }
}
