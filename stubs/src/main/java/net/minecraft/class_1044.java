// Stand-in for Minecraft's AbstractTexture (class_1044): not the real game. Holds no pixels;
// keeps its filter settings.
package net.minecraft;

public class class_1044 {
    private boolean bilinear, mipmap;

    /** setFilter(bilinear, mipmap) */
    public void method_4527(boolean bilinear, boolean mipmap) {
        this.bilinear = bilinear;
        this.mipmap = mipmap;
    }

    /** Stand-in only: whether the texture is drawn blurred (bilinear or mipmapped). */
    public boolean blurred() { return bilinear || mipmap; }
}
