// Stand-in for Minecraft's MutableText (class_5250): not the real game. A literal or a
// translation key with arguments, a style and appended siblings.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder();
        if (literal != null) sb.append(literal);
        else sb.append(format(class_2477.method_10517().method_48307(key, key), args));
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    /**
     * This stub also fills %d from the next argument, which Minecraft's translatable text does not
     * accept.
     */
    static String format(String pattern, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { sb.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { sb.append('%'); i++; continue; }
            int j = i + 1, index = -1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 2 < pattern.length() + 1 && pattern.startsWith("$s", j)) {
                index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                i = j + 1;
            } else if (d == 's' || d == 'd') {
                index = next++;
                i++;
            } else { sb.append(c); continue; }
            Object a = index >= 0 && index < args.length ? args[index] : "";
            sb.append(a instanceof class_2561 t ? t.getString() : String.valueOf(a));
        }
        return sb.toString();
    }

    /** append */
    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }

    /** append(String) */
    public class_5250 method_27693(String text) { return method_10852(class_2561.method_43470(text)); }

    /** styled */
    public class_5250 method_27694(UnaryOperator<class_2583> op) { style = op.apply(style); return this; }

    /** getStyle */
    public class_2583 method_10866() { return style; }

    /**
     * toString gives the plain resolved string in this stub, whereas Minecraft's text toString
     * shows the content, siblings and style rather than the resolved string.
     */
    @Override public String toString() { return getString(); }
}
