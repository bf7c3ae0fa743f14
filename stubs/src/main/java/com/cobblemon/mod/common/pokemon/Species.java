// Stand-in for Cobblemon's Species: not the real mod. A species read from a species JSON file.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import java.util.Set;

public class Species {
    private final class_2960 id;
    private final String name;
    private final Set<String> labels;

    public Species(class_2960 id, String name, Set<String> labels) {
        this.id = id;
        this.name = name;
        this.labels = labels;
    }

    public String getName() { return name; }

    public class_2960 getResourceIdentifier() { return id; }

    public class_2561 getTranslatedName() {
        return class_2561.method_43471(id.method_12836() + ".species." + id.method_12832() + ".name");
    }

    public Set<String> getLabels() { return labels; }

    @Override public String toString() { return id.toString(); }
}
