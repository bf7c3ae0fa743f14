// Stand-in for Minecraft's TextureManager (class_1060): not the real game. Keeps a texture per
// id, registered when first bound or asked for.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** bindTexture(id) */
    public void method_22813(class_2960 id) { method_4619(id); }

    /** getTexture(id) */
    public class_1044 method_4619(class_2960 id) { return textures.computeIfAbsent(id, i -> new class_1044()); }
}
