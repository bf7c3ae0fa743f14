// Stand-in for Minecraft's ClickableWidget (class_339): not the real game. A box with a message
// that is drawn by its subclass and takes clicks inside it.
package net.minecraft;

/**
 * Narration is silent in this stub because appendDefaultNarrations adds nothing, whereas
 * Minecraft's ClickableWidget adds the widget's title and usage hints.
 */
public abstract class class_339 {
    /** width */
    public int field_22758;
    /** height */
    public int field_22759;
    /** active */
    public boolean field_22763 = true;
    /** visible */
    public boolean field_22764 = true;
    /** hovered */
    protected boolean field_22762;
    private int x, y;
    private class_2561 message;
    private boolean focused;
    private class_7919 tooltip;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    /** render: renderWidget when visible. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = mouseX >= x && mouseY >= y && mouseX < x + field_22758 && mouseY < y + field_22759;
        // Only renderWidget runs here, and a tooltip set on the widget is never drawn, unlike
        // Minecraft's ClickableWidget, which shows it while hovered.
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** appendClickableNarrations */
    protected abstract void method_47399(class_6382 builder);

    /** appendDefaultNarrations */
    protected void method_37021(class_6382 builder) {}

    /** mouseClicked: onClick when active, visible and the left button clicks inside. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0 || !inside(mouseX, mouseY)) return false;
        // playDownSound has an empty body in this stub, so a click plays no sound, while
        // Minecraft's ClickableWidget plays the button click sound.
        method_25354(class_310.method_1551().method_1483());
        method_25348(mouseX, mouseY);
        return true;
    }

    /** mouseReleased */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        method_25357(mouseX, mouseY);
        return true;
    }

    /** mouseDragged */
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button != 0) return false;
        method_25349(mouseX, mouseY, dx, dy);
        return true;
    }

    /** mouseScrolled */
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) { return false; }

    /** keyPressed */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped */
    public boolean method_25400(char chr, int modifiers) { return false; }

    /** onClick */
    public void method_25348(double mouseX, double mouseY) {}

    /** onRelease */
    public void method_25357(double mouseX, double mouseY) {}

    /** onDrag */
    protected void method_25349(double mouseX, double mouseY, double dx, double dy) {}

    /** isMouseOver */
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && inside(mouseX, mouseY);
    }

    private boolean inside(double mx, double my) {
        return mx >= x && my >= y && mx < x + field_22758 && my < y + field_22759;
    }

    /** playDownSound */
    public void method_25354(class_1144 soundManager) {}

    /** isHovered */
    public boolean method_25367() { return field_22762; }

    /** isFocused */
    public boolean method_25370() { return focused; }

    /** setFocused */
    public void method_25365(boolean focused) { this.focused = focused; }

    /** getX */
    public int method_46426() { return x; }

    /** getY */
    public int method_46427() { return y; }

    /** setX */
    public void method_46421(int x) { this.x = x; }

    /** setY */
    public void method_46419(int y) { this.y = y; }

    /** setPosition */
    public void method_48229(int x, int y) { this.x = x; this.y = y; }

    /** getWidth */
    public int method_25368() { return field_22758; }

    /** getHeight */
    public int method_25364() { return field_22759; }

    /** setWidth */
    public void method_25358(int width) { field_22758 = width; }

    /** setHeight */
    public void method_53533(int height) { field_22759 = height; }

    /** getMessage */
    public class_2561 method_25369() { return message; }

    /** setMessage */
    public void method_25355(class_2561 message) { this.message = message; }

    /** setTooltip */
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }

    /** getTooltip */
    public class_7919 method_51254() { return tooltip; }
}
