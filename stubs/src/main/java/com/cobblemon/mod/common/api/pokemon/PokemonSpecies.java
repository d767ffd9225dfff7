package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import standin.StandInData;

/**
 * Stand-in for Cobblemon's species registry, filled from the stand-in data file. Each entry is
 * [type, ability, {form name: [aspects]}], keyed by the species' display name.
 */
public final class PokemonSpecies {
    private static final Map<String, Species> BY_ID = new HashMap<>();

    static {
        for (Map.Entry<String, JsonElement> entry : StandInData.section("species").getAsJsonObject().entrySet()) {
            JsonArray data = entry.getValue().getAsJsonArray();
            List<Species.FormData> forms = new ArrayList<>();
            if (data.size() > 2) {
                for (Map.Entry<String, JsonElement> form : data.get(2).getAsJsonObject().entrySet()) {
                    List<String> aspects = new ArrayList<>();
                    form.getValue().getAsJsonArray().forEach(aspect -> aspects.add(aspect.getAsString()));
                    forms.add(new Species.FormData(form.getKey(), aspects));
                }
            }
            Species species = new Species(entry.getKey(), data.get(0).getAsString(), data.get(1).getAsString(), forms);
            BY_ID.put(entry.getKey().toLowerCase().replaceAll("[^a-z0-9]", ""), species);
        }
    }

    private PokemonSpecies() {}

    /** Matches the species' lowercase id only. */
    public static Species getByName(String id) {
        return BY_ID.get(id);
    }
}
