// Stand-in for Minecraft's TextFieldWidget (class_342): not the real game. A one-line text box
// that takes typed characters when focused, with backspace, delete, arrows, home and end; it
// calls its change listener on each change.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A click moves the cursor to the end of the text in this stub, while Minecraft's TextFieldWidget
 * places it at the clicked character.
 */
public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
    private String suggestion;
    private Consumer<String> changedListener;
    private Predicate<String> textPredicate = s -> true;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setText */
    public void method_1852(String text) {
        if (!textPredicate.test(text)) return;
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = this.text.length();
        changed();
    }

    /** getText */
    public String method_1882() { return text; }

    /** setChangedListener */
    public void method_1863(Consumer<String> listener) { this.changedListener = listener; }

    /** setTextPredicate */
    public void method_1890(Predicate<String> predicate) { this.textPredicate = predicate; }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            cursor = Math.min(cursor, text.length());
            changed();
        }
    }

    /** setSuggestion: grey text drawn after the text; null for none. */
    public void method_1887(String suggestion) { this.suggestion = suggestion; }

    private void changed() {
        if (changedListener != null) changedListener.accept(text);
    }

    private void replace(int from, int to, String with) {
        String next = text.substring(0, from) + with + text.substring(to);
        if (next.length() > maxLength || !textPredicate.test(next)) return;
        text = next;
        cursor = from + with.length();
        changed();
    }

    /** charTyped */
    @Override public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || chr < 32 || chr == 127) return false;
        replace(cursor, cursor, String.valueOf(chr));
        return true;
    }

    /** keyPressed: backspace, delete, left, right, home, end. */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // This stub has no selection, clipboard or Ctrl word moves: modifiers are ignored and only
        // these six keys act, unlike Minecraft's TextFieldWidget.
        if (!field_22764 || !method_25370()) return false;
        switch (keyCode) {
            case 259 -> { if (cursor > 0) replace(cursor - 1, cursor, ""); }
            case 261 -> { if (cursor < text.length()) replace(cursor, cursor + 1, ""); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            default -> { return false; }
        }
        return true;
    }

    /** onClick: the cursor goes to the end. */
    @Override public void method_25348(double mouseX, double mouseY) { cursor = text.length(); }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        context.method_25294(x - 1, y - 1, x + field_22758 + 1, y + field_22759 + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x, y, x + field_22758, y + field_22759, 0xFF000000);
        int ty = y + (field_22759 - 8) / 2;
        // Shows the start of the text with no scrolling and no cursor, while Minecraft's
        // TextFieldWidget scrolls to keep the cursor in view and draws it.
        int end = context.method_51433(font, font.method_27523(text, field_22758 - 8), x + 4, ty, 0xE0E0E0, true);
        if (suggestion != null) context.method_51433(font, suggestion, end, ty, 0x808080, true);
    }

    @Override
    protected void method_47399(class_6382 builder) { method_37021(builder); }
}
