// Stand-in for Minecraft's TextRenderer (class_327): not the real game. Fixed metrics: every
// character is 6 px wide and a line is 9 px high.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_327 {
    /** Stand-in only: the width of one character. */
    public static final int CHAR_WIDTH = 6;
    /** fontHeight */
    public final int field_2000 = 9;

    /** getWidth(String) */
    public int method_1727(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }

    /** getWidth(text) */
    public int method_27525(class_2561 text) { return method_1727(text.getString()); }

    /** trimToWidth(String, width): the longest start of the text that fits. */
    public String method_27523(String text, int width) {
        int n = Math.max(0, Math.min(text.length(), width / CHAR_WIDTH));
        return text.substring(0, n);
    }

    /** Stand-in only: splits text into lines of at most width px, at spaces where it can. */
    public List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        int max = Math.max(1, width / CHAR_WIDTH);
        for (String para : text.split("\n", -1)) {
            String rest = para;
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut).stripLeading();
            }
            lines.add(rest);
        }
        return lines;
    }
}
