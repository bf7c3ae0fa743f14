// Stand-in for Minecraft's VertexConsumer (class_4588): not the real game. Keeps the boxes drawn
// into it, so the stand-in game's frame command can print them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4588 {
    /** Stand-in only: one line per box drawn. */
    public final List<String> boxes = new ArrayList<>();
}
