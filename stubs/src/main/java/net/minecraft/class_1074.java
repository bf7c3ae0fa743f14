// Stand-in for Minecraft's I18n (class_1074): not the real game. Formats the loaded language's
// text for a key with its arguments.
package net.minecraft;

import java.util.IllegalFormatException;

public final class class_1074 {
    private class_1074() {}

    /** translate(key, args) */
    public static String method_4662(String key, Object... args) {
        String pattern = class_2477.method_10517().method_4679(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
