// Stand-in for Cobblemon's PokemonEntity: not the real mod. A Pokemon in the world, a one-block
// box, wild or owned by an entity, with health (20 at first); at 0 health it is dead.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.class_1297;
import net.minecraft.class_243;

import java.util.UUID;

public class PokemonEntity extends class_1297 {
    private final Pokemon pokemon;
    private final class_1297 owner;
    private float health = 20;

    /** owner: null for a wild Pokemon. */
    public PokemonEntity(UUID uuid, class_243 pos, Pokemon pokemon, class_1297 owner) {
        super(uuid, pos, 1, 1);
        this.pokemon = pokemon;
        this.owner = owner;
    }

    public Pokemon getPokemon() { return pokemon; }

    /** getOwner */
    public class_1297 method_35057() { return owner; }

    /** getOwnerUuid */
    public UUID method_6139() { return owner == null ? null : owner.method_5667(); }

    /** getHealth */
    public float method_6032() { return health; }

    /** isAlive */
    public boolean method_5805() { return health > 0; }

    /** Stand-in only: lowers the health by amount, not below 0. */
    public void hurt(float amount) { health = Math.max(0, health - amount); }
}
