// Stand-in for Mojang's RenderSystem: not the real library. There is no GPU here: render state
// calls change nothing that is drawn.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void setShaderColor(float r, float g, float b, float a) {}
}
