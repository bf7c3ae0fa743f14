// Stand-in for Minecraft's MatrixStack (class_4587): not the real game. A stack of 2D
// translate-and-scale transforms, applied by the stand-in draw context to what it keeps.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

public class class_4587 {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] top = {1, 1, 0, 0}; // scaleX, scaleY, translateX, translateY

    /** push */
    public void method_22903() { stack.push(top.clone()); }

    /** pop */
    public void method_22909() { top = stack.pop(); }

    /** translate */
    public void method_46416(float x, float y, float z) {
        // z is ignored here; the game's stack keeps a full matrix with z and rotations.
        top[2] += top[0] * x;
        top[3] += top[1] * y;
    }

    /** scale */
    public void method_22905(float x, float y, float z) {
        top[0] *= x;
        top[1] *= y;
    }

    /** Stand-in only: x after the current transform. */
    public int x(float x) { return Math.round(top[0] * x + top[2]); }

    /** Stand-in only: y after the current transform. */
    public int y(float y) { return Math.round(top[1] * y + top[3]); }

    /** Stand-in only: a length along x after the current scale. */
    public int w(float w) { return Math.round(top[0] * w); }

    /** Stand-in only: a length along y after the current scale. */
    public int h(float h) { return Math.round(top[1] * h); }

    /** translate(double): world-space translation; the stand-in keeps x and y. */
    public void method_22904(double x, double y, double z) { method_46416((float) x, (float) y, (float) z); }

    /** multiply(rotation): the stand-in's 2D transform leaves rotations out. */
    public void method_22907(org.joml.Quaternionf rotation) {}

    /** Stand-in only: x after the current transform, unrounded. */
    public float fx(float x) { return top[0] * x + top[2]; }

    /** Stand-in only: y after the current transform, unrounded. */
    public float fy(float y) { return top[1] * y + top[3]; }
}
