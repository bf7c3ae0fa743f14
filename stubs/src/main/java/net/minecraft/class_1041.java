// Stand-in for Minecraft's Window (class_1041): not the real game. A framebuffer size and a GUI
// scale; the scaled size is what screens are laid out in. 854x480 with the automatic scale
// (the largest that leaves at least 320x240), as the game starts.
package net.minecraft;

public class class_1041 {
    private int width = 854, height = 480;
    private double scale;

    public class_1041() { setSize(854, 480, 0); }

    /** Stand-in only: framebuffer size and GUI scale (0 = automatic). */
    public void setSize(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        // A positive guiScale is kept as given; the game caps it at the automatic maximum.
        int s = guiScale;
        if (s <= 0) {
            s = 1;
            while (width / (s + 1) >= 320 && height / (s + 1) >= 240) s++;
        }
        this.scale = s;
    }

    /** getScaleFactor */
    public double method_4495() { return scale; }

    /** getFramebufferWidth */
    public int method_4480() { return width; }

    /** getFramebufferHeight */
    public int method_4507() { return height; }

    /** getScaledWidth */
    public int method_4486() { return (int) Math.ceil(width / scale); }

    /** getScaledHeight */
    public int method_4502() { return (int) Math.ceil(height / scale); }
}
