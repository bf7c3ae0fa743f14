// Stand-in for Minecraft's MathHelper (class_3532): not the real game.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    /** clamp(int) */
    public static int method_15340(int value, int min, int max) { return value < min ? min : Math.min(value, max); }

    /** clamp(float) */
    public static float method_15363(float value, float min, float max) { return value < min ? min : Math.min(value, max); }
}
