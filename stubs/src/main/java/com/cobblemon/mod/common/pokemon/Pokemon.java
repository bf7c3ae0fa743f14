// Stand-in for Cobblemon's Pokemon: not the real mod. A Pokemon of a species, shiny or not.
package com.cobblemon.mod.common.pokemon;

public class Pokemon {
    private final Species species;
    private final boolean shiny;

    public Pokemon(Species species, boolean shiny) {
        this.species = species;
        this.shiny = shiny;
    }

    public Species getSpecies() { return species; }

    public boolean getShiny() { return shiny; }
}
