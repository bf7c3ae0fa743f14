// Stand-in for Minecraft's Camera (class_4184): not the real game. A position and a yaw.
package net.minecraft;

public class class_4184 {
    private final class_243 pos;
    private final float yaw;

    public class_4184(class_243 pos, float yaw) {
        this.pos = pos;
        this.yaw = yaw;
    }

    /** getPos */
    public class_243 method_19326() { return pos; }

    /** getYaw */
    public float method_19330() { return yaw; }
}
