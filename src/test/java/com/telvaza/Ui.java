package com.telvaza;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;

import java.util.function.Consumer;

/** Test helper: input to and frames of the open screen, as the stand-in game gives them. */
public final class Ui {
    private Ui() {}

    /** A plain screen that adds the given widgets when it is opened. */
    public static class Host extends class_437 {
        private final Consumer<Host> init;

        public Host(Consumer<Host> init) {
            super(class_2561.method_43470("host"));
            this.init = init;
        }

        /**
         * Returns the widget as its own type so a test can keep it and click it later with
         * clickOn.
         */
        public <T extends class_339> T add(T w) { return method_37063(w); }

        /**
         * The consumer runs on every init, so widgets are added again each time the screen is
         * opened.
         */
        @Override protected void method_25426() { init.accept(this); }
    }

    public static class_332 frame(class_310 mc) {
        class_332 g = new class_332();
        // The mouse is passed at -1,-1, above and left of every on-screen point.
        mc.field_1755.method_25394(g, -1, -1, 0);
        return g;
    }

    /**
     * A click is a press then a release at the same point, both with button 0.
     */
    public static void click(class_310 mc, double x, double y) {
        press(mc, x, y);
        mc.field_1755.method_25406(x, y, 0);
    }

    public static void press(class_310 mc, double x, double y) { mc.field_1755.method_25402(x, y, 0); }

    public static void type(class_310 mc, String text) {
        // One call per char, so a character outside the BMP arrives as two surrogate chars.
        for (char c : text.toCharArray()) mc.field_1755.method_25400(c, 0);
    }

    /** The first text drawn that equals s. */
    public static class_332.Drawn text(class_332 g, String s) {
        // Only the first match is returned; the error lists every drawn text so a failure shows
        // what was there.
        return g.drawn().stream().filter(d -> d.kind().equals("text") && s.equals(d.text())).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + s + " in " + g.texts()));
    }

    /**
     * One pixel inside the top-left corner, so the click lands inside the bounds rather than on
     * the edge.
     */
    public static void clickOn(class_310 mc, class_332.Drawn d) { click(mc, d.x() + 1, d.y() + 1); }

    public static void clickOn(class_310 mc, class_339 w) { click(mc, w.method_46426() + 1, w.method_46427() + 1); }
}
