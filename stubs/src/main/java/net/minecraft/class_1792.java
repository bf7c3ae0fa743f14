// Stand-in for Minecraft's Item (class_1792): not the real game. An item known by its id.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;

    public class_1792(class_2960 id) { this.id = id; }

    /** getName: the item's translated name (item.NS.PATH). */
    public class_2561 method_7848() {
        return class_2561.method_43471("item." + id.method_12836() + "." + id.method_12832());
    }

    /** getRegistryEntry */
    public class_6880<class_1792> method_40131() {
        class_6880<class_1792> e = class_7923.field_41178.entryOf(this);
        return e != null ? e : new class_6880<>(class_5321.method_29179(class_7924.field_41197, id), this, java.util.Set.of());
    }

    @Override public String toString() { return id.toString(); }
}
