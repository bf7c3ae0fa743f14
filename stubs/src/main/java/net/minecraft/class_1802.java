// Stand-in for Minecraft's Items (class_1802): not the real game.
package net.minecraft;

public final class class_1802 {
    /** AIR */
    public static final class_1792 field_8162 = new class_1792(class_2960.method_60655("minecraft", "air"));

    private class_1802() {}
}
