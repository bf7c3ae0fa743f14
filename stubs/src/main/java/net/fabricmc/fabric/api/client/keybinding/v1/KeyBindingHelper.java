// Stand-in for Fabric API's KeyBindingHelper: not the real library. Keeps the registered key
// bindings so the stand-in game can press them.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class KeyBindingHelper {
    private static final List<class_304> BINDINGS = new ArrayList<>();

    private KeyBindingHelper() {}

    /**
     * No duplicate check; Fabric API throws on a repeated translation key.
     */
    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.add(binding);
        return binding;
    }

    /** Stand-in only: every registered binding. */
    public static List<class_304> getBindings() { return Collections.unmodifiableList(BINDINGS); }
}
