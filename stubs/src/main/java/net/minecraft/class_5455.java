// Stand-in for Minecraft's DynamicRegistryManager (class_5455): not the real game. Holds the
// world's biome registry: every biome named by the biome tags of the mod containers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5455 {
    private final class_2378<class_1959> biomes = new class_2378<>(class_7924.field_41236, "worldgen/biome", named -> {
        Map<class_2960, class_1959> map = new LinkedHashMap<>();
        for (class_2960 id : named) map.put(id, new class_1959(id));
        return map;
    }, null);

    /** get(registryKey): the biome registry is the only one a world holds here. */
    @SuppressWarnings("unchecked")
    public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) {
        if (key.equals(class_7924.field_41236)) return (class_2378<T>) biomes;
        throw new IllegalStateException("Missing registry: " + key);
    }
}
