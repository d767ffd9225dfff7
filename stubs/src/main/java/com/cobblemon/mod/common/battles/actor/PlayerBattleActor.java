/*
 * Takes its actor name and UUID from the wrapped player entity.
 */
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/** Stand-in for Cobblemon's PlayerBattleActor: a battle side played by an online player. */
public class PlayerBattleActor extends BattleActor {
    private final class_3222 entity;

    public PlayerBattleActor(class_3222 entity, List<BattlePokemon> pokemonList) {
        super((class_5250) entity.method_5477(), pokemonList);
        this.entity = entity;
    }

    public UUID getUuid() {
        return entity.method_5667();
    }

    public class_3222 getEntity() {
        return entity;
    }
}
