// Stand-in for Minecraft's ResourceManager (class_3300): not the real game. Finds
// assets/NS/PATH in the mod's own resources or a mod container.
package net.minecraft;

import net.fabricmc.loader.api.FabricLoader;

import java.util.Optional;

public class class_3300 {
    /** getResource(id) */
    public Optional<class_3298> method_14486(class_2960 id) {
        String file = "assets/" + id.method_12836() + "/" + id.method_12832();
        // Looks only in the mod whose id is the namespace.
        return FabricLoader.getInstance().getModContainer(id.method_12836())
                .flatMap(c -> c.findPath(file))
                .map(class_3298::new);
    }
}
