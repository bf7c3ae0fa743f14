// Stand-in for Minecraft's WorldRenderer (class_761): not the real game. A filled box is kept by
// the vertex consumer as a line of text: its corners after the matrix stack and its color.
package net.minecraft;

import java.util.Locale;

public final class class_761 {
    private class_761() {}

    /** renderFilledBox(matrices, consumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, a) */
    public static void method_49041(class_4587 matrices, class_4588 consumer, float minX, float minY, float minZ,
                                    float maxX, float maxY, float maxZ, float r, float g, float b, float a) {
        // Drops z, which the game's 3D box uses.
        consumer.boxes.add(String.format(Locale.ROOT, "box x %.2f..%.2f y %.2f..%.2f rgba %.2f %.2f %.2f %.2f",
                matrices.fx(minX), matrices.fx(maxX), matrices.fy(minY), matrices.fy(maxY), r, g, b, a));
    }
}
