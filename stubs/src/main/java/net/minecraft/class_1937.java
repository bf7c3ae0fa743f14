// Stand-in for Minecraft's World (class_1937): not the real game. A dimension with the biome
// registry of the game directory.
package net.minecraft;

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
}
