// Stand-in for Minecraft's World (class_1937): not the real game. A dimension with the biome
// registry of the game directory.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class class_1937 {
    private final class_5321<class_1937> dimension;
    private final class_5455 registries = new class_5455();

    public class_1937(class_2960 dimensionId) {
        this.dimension = class_5321.method_29179(
                class_5321.<class_1937>method_29180(class_2960.method_60655("minecraft", "dimension")), dimensionId);
    }

    /** getRegistryKey: the dimension. */
    public class_5321<class_1937> method_27983() { return dimension; }

    /** getRegistryManager */
    public class_5455 method_30349() { return registries; }

    // Entities (issue 3): the client's world holds the entities the stand-in game or a test adds.
    /** isClient: this is the client's world */
    public final boolean field_9236 = true;
    private final List<class_1297> entities = new ArrayList<>();

    /** Stand-in only: an entity enters the world. */
    public void addEntity(class_1297 entity) { entities.add(entity); }

    /** getEntitiesByClass: the entities of the class whose box meets box and that pass predicate. */
    public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 e : entities) {
            if (type.isInstance(e) && e.method_5829().intersects(box) && predicate.test(type.cast(e))) found.add(type.cast(e));
        }
        return found;
    }

    /** getNonSpectatingEntities: the entities of the class whose box meets box (none spectates). */
    public <T extends class_1297> List<T> method_18467(Class<T> type, class_238 box) {
        return method_8390(type, box, e -> true);
    }

    /** getEntityById: null when no entity has the id. */
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) if (e.method_5628() == id) return e;
        return null;
    }

    // Biome (issue 8): one biome for the whole world, minecraft:plains unless set.
    private class_2960 biome = class_2960.method_60655("minecraft", "plains");

    /** Stand-in only: the biome everywhere in this world. */
    public void setBiome(class_2960 id) { biome = id; }

    /** getBiome(pos): the biome registry's entry (with its tags), else an entry with no tags. */
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return registries.<class_1959>method_30530(class_7924.field_41236).method_40270()
                .filter(e -> e.key().method_29177().equals(biome)).findFirst()
                .orElseGet(() -> new class_6880<>(class_5321.method_29179(class_7924.field_41236, biome), new class_1959(biome), java.util.Set.of()));
    }
}
