// Stand-in for Minecraft's DrawContext (class_332): not the real game. Renders nothing: keeps
// what each draw call drew (text with its position, items, boxes, textures), in screen
// coordinates after the matrix transforms, and leaves out what lies wholly outside the scissor.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

public class class_332 {
    /** Stand-in only: one thing drawn. kind: text, fill, border, texture, item, tooltip. */
    public record Drawn(String kind, int x, int y, int w, int h, String text, int color) {
        @Override public String toString() {
            return kind + " " + x + "," + y + " " + w + "x" + h + (text != null ? " \"" + text + "\"" : "");
        }
    }

    private final List<Drawn> drawn = new ArrayList<>();
    private final class_4587 matrices = new class_4587();
    private final Deque<int[]> scissors = new ArrayDeque<>();

    /** Stand-in only: everything drawn so far, in order. */
    public List<Drawn> drawn() { return drawn; }

    /** Stand-in only: the texts drawn so far, in order. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        for (Drawn d : drawn) if (d.kind.equals("text")) out.add(d.text);
        return out;
    }

    private void keep(String kind, float x, float y, float w, float h, String text, int color) {
        int sx = matrices.x(x), sy = matrices.y(y), sw = matrices.w(w), sh = matrices.h(h);
        int[] s = scissors.peek();
        if (s != null && (sx >= s[2] || sy >= s[3] || sx + sw <= s[0] || sy + sh <= s[1])) return;
        drawn.add(new Drawn(kind, sx, sy, sw, sh, text, color));
    }

    /** getMatrices */
    public class_4587 method_51448() { return matrices; }

    /** fill(x1, y1, x2, y2, color) */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        keep("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), null, color);
    }

    /** drawBorder(x, y, width, height, color) */
    public void method_49601(int x, int y, int width, int height, int color) {
        keep("border", x, y, width, height, null, color);
    }

    /** drawText(font, text, x, y, color, shadow): the x after the text. */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(font, text.getString(), x, y, color, shadow);
    }

    /** drawText(font, string, x, y, color, shadow): the x after the text. */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        // A null string returns x here; the game's DrawContext returns 0.
        if (text == null) return x;
        keep("text", x, y, font.method_1727(text), font.field_2000, text, color);
        return x + font.method_1727(text);
    }

    /** drawTextWrapped(font, text, x, y, width, color) */
    public void method_51440(class_327 font, class_2561 text, int x, int y, int width, int color) {
        for (String line : font.wrap(text.getString(), width)) {
            method_51433(font, line, x, y, color, false);
            y += font.field_2000;
        }
    }

    /** drawTexture(id, x, y, u, v, width, height, textureWidth, textureHeight) */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        keep("texture", x, y, width, height, texture.toString(), 0xFFFFFFFF);
    }

    /** drawTexture(id, x, y, width, height, u, v, regionWidth, regionHeight, textureWidth, textureHeight) */
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        keep("texture", x, y, width, height, texture.toString(), 0xFFFFFFFF);
    }

    /** drawItem(stack, x, y): a 16 px item. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (!stack.method_7960()) keep("item", x, y, 16, 16, stack.toString(), 0xFFFFFFFF);
    }

    /** drawTooltip(font, text, x, y) */
    public void method_51438(class_327 font, class_2561 text, int x, int y) {
        method_51437(font, List.of(text), Optional.empty(), x, y);
    }

    /** drawTooltip(font, lines, data, x, y): beside the mouse, 12 px right and up. */
    public void method_51437(class_327 font, List<class_2561> lines, Optional<?> data, int x, int y) {
        // Not moved to stay on the screen, as the game's tooltip is.
        int ty = y - 12;
        for (class_2561 line : lines) {
            keep("tooltip", x + 12, ty, font.method_27525(line), font.field_2000, line.getString(), 0xFFFFFFFF);
            ty += font.field_2000 + 1;
        }
    }

    /** enableScissor(x1, y1, x2, y2): inside the scissor already set. */
    public void method_44379(int x1, int y1, int x2, int y2) {
        int[] s = {x1, y1, x2, y2};
        int[] outer = scissors.peek();
        if (outer != null) s = new int[]{Math.max(x1, outer[0]), Math.max(y1, outer[1]), Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        scissors.push(s);
    }

    /** disableScissor */
    public void method_44380() { scissors.pop(); }
}
