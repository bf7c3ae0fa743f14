// Stand-in for Minecraft's Screen (class_437): not the real game. Keeps its children (widgets),
// the focused one, and passes mouse, key and typed-character input to them; draws its widgets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** textRenderer */
    protected class_327 field_22793;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;

    private final List<class_339> children = new ArrayList<>();
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** getTitle */
    public class_2561 method_25440() { return field_22785; }

    /** init(client, width, height): sets the size, clears the children and calls init(). */
    public void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        focused = null;
        method_25426();
        // Only AFTER_INIT fires here; Fabric also fires BEFORE_INIT ahead of init().
        net.fabricmc.fabric.api.client.screen.v1.ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    /** init */
    protected void method_25426() {}

    /** resize */
    public void method_25410(class_310 client, int width, int height) { method_25423(client, width, height); }

    /** render: the background, then every widget. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_339 w : new ArrayList<>(children)) w.method_25394(context, mouseX, mouseY, delta);
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // A flat fill here; the game's screen draws its own background instead.
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** shouldPause */
    public boolean method_25421() { return true; }

    /** shouldCloseOnEsc */
    public boolean method_25422() { return true; }

    /** close */
    public void method_25419() { field_22787.method_1507(null); }

    /** removed */
    public void method_25432() {}

    /** addDrawableChild */
    protected <T extends class_339> T method_37063(T child) { children.add(child); return child; }

    /** remove(child) */
    protected void method_37066(class_339 child) {
        children.remove(child);
        if (focused == child) method_25395(null);
    }

    /** children */
    public List<class_339> method_25396() { return children; }

    /** getFocused */
    public class_339 method_25399() { return focused; }

    /** setFocused */
    public void method_25395(class_339 child) {
        if (focused != null && focused != child) focused.method_25365(false);
        focused = child;
        if (child != null) child.method_25365(true);
    }

    /** setInitialFocus */
    protected void method_48265(class_339 child) { method_25395(child); }

    /** mouseClicked: the first child that takes the click becomes focused. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 c : new ArrayList<>(children)) {
            if (c.method_25402(mouseX, mouseY, button)) {
                method_25395(c);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    /** mouseReleased: to the child being dragged, else to the one under the mouse. */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mouseX, mouseY, button);
        }
        for (class_339 c : new ArrayList<>(children))
            if (c.method_25405(mouseX, mouseY)) return c.method_25406(mouseX, mouseY, button);
        return false;
    }

    /** mouseDragged: to the focused child while dragging. */
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return focused != null && dragging && button == 0 && focused.method_25403(mouseX, mouseY, button, dx, dy);
    }

    /** mouseScrolled: to the child under the mouse. */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        for (class_339 c : new ArrayList<>(children))
            if (c.method_25405(mouseX, mouseY)) return c.method_25401(mouseX, mouseY, horizontal, vertical);
        return false;
    }

    /** keyPressed: ESCAPE closes the screen, other keys go to the focused child. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and arrow keys only reach the focused child here; the game's screen moves focus with
        // them.
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    /** charTyped: to the focused child. */
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }
}
