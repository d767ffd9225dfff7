/*
 * Holds plain fields, starting at level 1, genderless, with the hardy nature looked up when built,
 * empty EVs and IVs and a random UUID. setForcedAspects stores a sorted copy, while
 * getForcedAspects returns the live set. With no ability set, getAbility builds a new non-forced
 * ability from the species' ability name on each call, so it and getForm need a species set first.
 */
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.Priority;
import com.cobblemon.mod.common.api.abilities.Abilities;
import com.cobblemon.mod.common.api.moves.MoveSet;
import com.cobblemon.mod.common.api.pokemon.Natures;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_5250;

/**
 * Stand-in for Cobblemon's Pokemon: keeps what the mod sets and reads. Its form is the first form
 * of its species whose aspects it all has, else the standard form; its tera type is the one set,
 * else the species' type. Health is not modelled.
 */
public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private Species species;
    private Species.TeraType teraType;
    private int level = 1;
    private Set<String> forcedAspects = new TreeSet<>();
    private class_5250 nickname;
    private Gender gender = Gender.GENDERLESS;
    private boolean shiny;
    private Natures.Nature nature = Natures.getNature("hardy");
    private Abilities.Ability ability;
    private class_1799 heldItem = new class_1799(class_1802.field_8162);
    private boolean heldItemVisible = true;
    private final PokemonStats evs = new PokemonStats();
    private final PokemonStats ivs = new PokemonStats();
    private final MoveSet moveSet = new MoveSet();
    private int friendship;
    private boolean tradeable = true;
    private final class_2487 persistentData = new class_2487();

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
    }

    public Species.FormData getForm() {
        for (Species.FormData form : species.getForms()) {
            if (forcedAspects.containsAll(form.aspects())) return form;
        }
        return species.getStandardForm();
    }

    public Species.TeraType getTeraType() {
        return teraType != null ? teraType : species.getTeraType();
    }

    public void setTeraType(Species.TeraType teraType) {
        this.teraType = teraType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Set<String> getForcedAspects() {
        return forcedAspects;
    }

    public void setForcedAspects(Set<String> forcedAspects) {
        this.forcedAspects = new TreeSet<>(forcedAspects);
    }

    public class_5250 getNickname() {
        return nickname;
    }

    public void setNickname(class_5250 nickname) {
        this.nickname = nickname;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public Natures.Nature getNature() {
        return nature;
    }

    public void setNature(Natures.Nature nature) {
        this.nature = nature;
    }

    /** The ability set on it, else its species' first ability. */
    public Abilities.Ability getAbility() {
        return ability != null ? ability : Abilities.get(species.getAbility()).create(false, Priority.NORMAL);
    }

    public void updateAbility(Abilities.Ability ability) {
        this.ability = ability;
    }

    public class_1799 heldItem() {
        return heldItem;
    }

    public class_1799 swapHeldItem(class_1799 stack, boolean decrement, boolean playSound) {
        class_1799 previous = heldItem;
        heldItem = stack;
        return previous;
    }

    public boolean isHeldItemVisible() {
        return heldItemVisible;
    }

    public void setHeldItemVisible(boolean heldItemVisible) {
        this.heldItemVisible = heldItemVisible;
    }

    public PokemonStats getEvs() {
        return evs;
    }

    public PokemonStats getIvs() {
        return ivs;
    }

    public void setEV(Stats stat, int value) {
        evs.put(stat, value);
    }

    public void setIV(Stats stat, int value) {
        ivs.put(stat, value);
    }

    public MoveSet getMoveSet() {
        return moveSet;
    }

    public int getFriendship() {
        return friendship;
    }

    public void setFriendship(int friendship) {
        this.friendship = friendship;
    }

    public boolean isTradeable() {
        return tradeable;
    }

    public void setTradeable(boolean tradeable) {
        this.tradeable = tradeable;
    }

    public class_2487 getPersistentData() {
        return persistentData;
    }

    /** Health is not modelled by the stand-in, so there is nothing to restore. */
    public void heal() {}
}
