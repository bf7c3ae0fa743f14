// Stand-in for Minecraft's InventoryScreen (class_490): not the real game. The player's
// inventory: a 176x166 panel in the middle of the screen; E or Escape closes it.
package net.minecraft;

public class class_490 extends class_437 {
    public class_490() { super(class_2561.method_43471("container.crafting")); }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // A flat fill here; the game draws a texture.
        context.method_25294((field_22789 - 176) / 2, (field_22790 - 166) / 2,
                (field_22789 + 176) / 2, (field_22790 + 166) / 2, 0xFFC6C6C6);
    }

    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 69) { method_25419(); return true; }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
