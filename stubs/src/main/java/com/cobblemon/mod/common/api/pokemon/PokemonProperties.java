/*
 * parse lowercases keys and keeps first-seen order, a repeated key taking the last value; apply
 * works in that order, and a non-numeric friendship or unknown gender throws.
 */
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.pokemon.Gender;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Stand-in for Cobblemon's PokemonProperties: "friendship", "gender" and "tera_type" set those
 * fields; any other pair adds an aspect (the value, or the key when the value is true).
 */
public class PokemonProperties {
    private final Map<String, String> pairs = new LinkedHashMap<>();

    public static PokemonProperties parse(String text, String delimiter, String assigner) {
        PokemonProperties properties = new PokemonProperties();
        for (String part : text.split(Pattern.quote(delimiter))) {
            if (part.isBlank()) continue;
            String[] pair = part.split(Pattern.quote(assigner), 2);
            properties.pairs.put(pair[0].toLowerCase(), pair.length > 1 ? pair[1] : "true");
        }
        return properties;
    }

    public void apply(Pokemon pokemon) {
        pairs.forEach((key, value) -> {
            switch (key) {
                case "friendship" -> pokemon.setFriendship(Integer.parseInt(value));
                case "gender" -> pokemon.setGender(Gender.valueOf(value.toUpperCase()));
                case "tera_type" -> pokemon.setTeraType(new Species.TeraType(value));
                default -> {
                    Set<String> aspects = new TreeSet<>(pokemon.getForcedAspects());
                    aspects.add(value.equals("true") ? key : value);
                    pokemon.setForcedAspects(aspects);
                }
            }
        });
    }
}
