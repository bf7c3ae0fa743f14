// Stand-in for Minecraft's Mouse (class_312): not the real game. The cursor position in
// framebuffer pixels, set by the stand-in game.
package net.minecraft;

public class class_312 {
    private double x, y;

    /** getX */
    public double method_1603() { return x; }

    /** getY */
    public double method_1604() { return y; }

    /** Stand-in only: moves the cursor (framebuffer pixels). */
    public void setPos(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
