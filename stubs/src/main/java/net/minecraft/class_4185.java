// Stand-in for Minecraft's ButtonWidget (class_4185): not the real game. A button that runs its
// press action when clicked; drawn as a box with its message centred.
package net.minecraft;

public class class_4185 extends class_339 {
    /** DEFAULT_NARRATION_SUPPLIER */
    protected static final class_7841 field_40754 = message -> message;

    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        // The narration argument is dropped here, while Minecraft's ButtonWidget keeps it to build
        // the button's narration message.
        this.onPress = onPress;
    }

    /** builder(message, onPress) */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    /** onPress */
    public void method_25306() { onPress.onPress(this); }

    /** onClick */
    @Override public void method_25348(double mouseX, double mouseY) { method_25306(); }

    /** keyPressed: ENTER or SPACE press a focused button. */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22763 || !field_22764 || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        // A key press here runs onPress without a click sound, unlike Minecraft's PressableWidget,
        // which plays the sound first.
        method_25306();
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426(), y = method_46427();
        // A flat fill stands in for Minecraft's textured button background, and the message is
        // drawn unclipped even when it is wider than the button.
        context.method_25294(x, y, x + field_22758, y + field_22759, field_22763 ? 0xFF404040 : 0xFF202020);
        class_327 font = class_310.method_1551().field_1772;
        String text = method_25369().getString();
        context.method_51433(font, text, x + (field_22758 - font.method_1727(text)) / 2, y + (field_22759 - 8) / 2,
                field_22763 ? 0xFFFFFF : 0xA0A0A0, true);
    }

    @Override
    protected void method_47399(class_6382 builder) { method_37021(builder); }

    /** PressAction */
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** NarrationSupplier */
    public interface class_7841 {
        class_2561 createNarrationMessage(class_2561 message);
    }

    /** Builder */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;
        private class_7919 tooltip;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** position */
        public class_7840 method_46433(int x, int y) { this.x = x; this.y = y; return this; }

        /** size */
        public class_7840 method_46437(int width, int height) { this.width = width; this.height = height; return this; }

        /** dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) { return method_46433(x, y).method_46437(width, height); }

        /** tooltip */
        public class_7840 method_46436(class_7919 tooltip) { this.tooltip = tooltip; return this; }

        /** build */
        public class_4185 method_46431() {
            class_4185 b = new class_4185(x, y, width, height, message, onPress, field_40754);
            b.method_47400(tooltip);
            return b;
        }
    }
}
