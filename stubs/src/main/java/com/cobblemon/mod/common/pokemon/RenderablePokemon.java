// Stand-in for Cobblemon's RenderablePokemon: not the real mod. There is no 3D model here: it
// keeps the species, aspects and held item it was given.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.class_1799;

import java.util.Set;

public class RenderablePokemon {
    private final Species species;
    private final Set<String> aspects;
    private final class_1799 heldItem;

    public RenderablePokemon(Species species, Set<String> aspects) { this(species, aspects, class_1799.field_8037); }

    public RenderablePokemon(Species species, Set<String> aspects, class_1799 heldItem) {
        this.species = species;
        this.aspects = aspects;
        this.heldItem = heldItem;
    }

    /** Stand-in only: the species given. */
    public Species getSpecies() { return species; }

    /** Stand-in only: the aspects given. */
    public Set<String> getAspects() { return aspects; }
}
