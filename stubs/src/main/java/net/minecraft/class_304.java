// Stand-in for Minecraft's KeyBinding (class_304): not the real game. A named key with its
// pressed state and a count of presses not yet consumed.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final int code;
    private final String category;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    /** wasPressed: consumes one press. */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** isPressed */
    public boolean method_1434() { return pressed; }

    /** Stand-in only: the key goes down (one press) or up. */
    public void setPressed(boolean down) {
        if (down && !pressed) timesPressed++;
        pressed = down;
    }

    /** Stand-in only: the GLFW key code it is bound to. */
    public int getCode() { return code; }

    /** Stand-in only: its translation key and category. */
    public String getTranslationKey() { return translationKey; }

    public String getCategory() { return category; }
}
