// Stand-in for Minecraft's Registries (class_7923): not the real game. The item registry holds
// air and every item named by an item.NS.PATH key of the loaded lang files; item tags come from
// data/NS/tags/item of the mod containers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_7923 {
    /** ITEM */
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197, "item", named -> {
        Map<class_2960, class_1792> items = new LinkedHashMap<>();
        items.put(class_2960.method_60655("minecraft", "air"), class_1802.field_8162);
        for (String key : class_2477.method_10517().entries().keySet()) {
            String[] parts = key.split("\\.");
            if (parts.length != 3 || !parts[0].equals("item")) continue;
            class_2960 id = class_2960.method_12829(parts[1] + ":" + parts[2]);
            if (id != null) items.computeIfAbsent(id, class_1792::new);
        }
        return items;
    }, class_1802.field_8162);

    private class_7923() {}
}
