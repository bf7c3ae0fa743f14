// Stand-in for Minecraft's Text (class_2561): not the real game. Literal or translatable text,
// translated through the stand-in Language when read.
package net.minecraft;

public interface class_2561 {
    /** getString: the text as shown, translations resolved. */
    String getString();

    /** translatable(key) */
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }

    /** translatable(key, args) */
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }

    /** literal(text) */
    static class_5250 method_43470(String text) { return new class_5250(text, null, new Object[0]); }

    /** empty() */
    static class_5250 method_43473() { return new class_5250("", null, new Object[0]); }
}
