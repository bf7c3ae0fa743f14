/*
 * Draws a centered panel of at most 420 by 220 pixels, with a header texture, a card texture, a
 * translated title, wrapped body text and one button that calls method_25419. method_25419 passes
 * the stored parent to field_22787.method_1507. method_25426 computes the box geometry that
 * method_25394 reads on every frame, so it must run before any drawing.
 */
package com.telvaza.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

public class TropimonThanksScreen extends class_437 {
    private final class_437 parent;
    private class_4185 btnClose;

    private int boxW, boxH;
    private int boxX, boxY;

    public TropimonThanksScreen(class_437 parent) {
        super(class_2561.method_43471("screen.telvaza.tropimon.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        final int pad = 12;
        // The box is clamped to the screen minus a 12-pixel margin on each side; for example, a
        // 300-wide screen gives boxW = min(420, 276) = 276 and boxX = (300 - 276) / 2 = 12.
        boxW = Math.min(420, field_22789 - pad * 2);
        boxH = Math.min(220, field_22790 - pad * 2);
        boxX = (field_22789 - boxW) / 2;
        boxY = (field_22790 - boxH) / 2;

        // The 92 by 20 button ends 12 pixels in from the box's right edge and 20 pixels above its
        // bottom edge, because y = bottom - 28 - 12 and the height is 20.
        btnClose = class_4185.method_46430(class_5244.field_24334, b -> method_25419())
                .method_46434(boxX + boxW - 92 - pad, boxY + boxH - 28 - pad, 92, 20)
                .method_46431();
        method_37063(btnClose);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // method_25420 is overridden below with an empty body, so this call draws nothing.
        method_25420(g, mouseX, mouseY, partialTick);

        // --- tes textures ---
        g.method_25290(TelvaZaCommons.TEX_HEAD, boxX, boxY, 0f, 0f, boxW, 40, boxW, 40);
        // The card fills the box below the 40-pixel header, so a 220-high box gives a 180-high
        // card.
        g.method_25290(TelvaZaCommons.TEX_CARD, boxX, boxY + 40, 0f, 0f, boxW, boxH - 40, boxW, boxH - 40);

        // Titre
        String title = TelvaZaCommons.tr("screen.telvaza.tropimon.title");
        g.method_51439(field_22793, class_2561.method_43470(title), boxX + 12, boxY + 12, 0xFFFFFF, false);

        // Texte
        String body = TelvaZaCommons.tr("screen.telvaza.tropimon.body");
        // The body starts 16 pixels inside the card and wraps at boxW - 32, which leaves a
        // 16-pixel gutter on both sides.
        int tx = boxX + 16, ty = boxY + 40 + 16, maxW = boxW - 32;
        g.method_51440(field_22793, class_2561.method_43470(body), tx, ty, maxW, 0xC7CAD0);

        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float delta) { /* no vanilla backdrop */ }
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
