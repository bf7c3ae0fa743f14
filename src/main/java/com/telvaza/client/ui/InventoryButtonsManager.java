/*
 * Keeps a fixed column of five icon buttons beside the player inventory, each opening another
 * screen. The owning screen must call updateLayout with the inventory bounds before render,
 * renderTooltips or mouseClicked, because button positions start at 0 and are set only there.
 * render draws backgrounds, hover highlights and icons, and renderTooltips draws the hovered
 * button's tooltip as a separate call. mouseClicked replaces the open screen with one built by the
 * clicked button's factory.
 */
package com.telvaza.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.client.ui.compare.PokemonCompareScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Manages toolbar buttons stacked vertically to the right of the player inventory.
 */
public class InventoryButtonsManager {

    /**
     * Matches any screen constructor that takes a class_437, which is how the constructor
     * references below plug in. mouseClicked passes the currently open screen as the argument.
     */
    @FunctionalInterface
    public interface ScreenFactory {
        class_437 create(class_437 currentScreen);
    }

    private static final class_2960 TEX_BOOK     = class_2960.method_60655("telvaza", "textures/gui/inventory/icon_wiki.png");
    private static final class_2960 TEX_CHEST    = class_2960.method_60655("telvaza", "textures/gui/inventory/icon_drops.png");
    private static final class_2960 TEX_SWORDS   = class_2960.method_60655("telvaza", "textures/gui/inventory/icon_compare.png");
    private static final class_2960 TEX_POKEBALL  = class_2960.method_60655("telvaza", "textures/gui/inventory/icon_teambuilder.png");
    private static final class_2960 TEX_SETTINGS = class_2960.method_60655("telvaza", "textures/gui/inventory/icon_settings.png");

    private static final class_2960 TEX_BG = class_2960.method_60655("telvaza", "textures/gui/inventory/button_bg.png");

    private static final int BUTTON_SIZE = 20;
    private static final int BUTTON_GAP  = 2;
    private static final int PADDING     = 2;

    /**
     * x and y are the top-left corner and are reassigned by updateLayout; icon, tooltip and
     * factory are fixed at construction.
     */
    private static class InventoryButton {
        final class_2960      icon;
        final class_2561      tooltip;
        final ScreenFactory   screenFactory;
        int x, y;

        InventoryButton(class_2960 icon, class_2561 tooltip, ScreenFactory factory) {
            this.icon = icon;
            this.tooltip = tooltip;
            this.screenFactory = factory;
        }
    }

    private final List<InventoryButton> buttons = new ArrayList<>();

    private int containerX, containerY, containerWidth, containerHeight;

    /**
     * Insertion order is the top-to-bottom order of the column.
     */
    public InventoryButtonsManager() {
        this.buttons.add(new InventoryButton(
                TEX_BOOK,
                class_2561.method_43471("telvaza.inventory.button.wiki"),
                TelvaZaHomeScreen::new));

        this.buttons.add(new InventoryButton(
                TEX_CHEST,
                class_2561.method_43471("telvaza.inventory.button.drops"),
                ItemSearchScreen::new));

        this.buttons.add(new InventoryButton(
                TEX_SWORDS,
                class_2561.method_43471("telvaza.inventory.button.compare"),
                PokemonCompareScreen::new));

        this.buttons.add(new InventoryButton(
                TEX_POKEBALL,
                class_2561.method_43471("telvaza.inventory.button.team"),
                TeamBuilderScreen::new));

        this.buttons.add(new InventoryButton(
                TEX_SETTINGS,
                class_2561.method_43471("telvaza.inventory.button.settings"),
                TelvaZaSettingsScreen::new));
    }

    /**
     * The column starts PADDING px right of the inventory's right edge, aligned with its top, and
     * each button sits 22 px (20 plus a 2 px gap) below the previous one. Example: invX 100,
     * invWidth 176 and invY 50 put every button at x 278 and the third at y 94.
     */
    public void updateLayout(int invX, int invY, int invWidth, int invHeight) {
        this.containerX = invX;
        this.containerY = invY;
        this.containerWidth = invWidth;
        this.containerHeight = invHeight;

        int startX = invX + invWidth + PADDING;
        int startY = invY;

        for (int i = 0; i < buttons.size(); i++) {
            InventoryButton btn = buttons.get(i);
            btn.x = startX;
            btn.y = startY + i * (BUTTON_SIZE + BUTTON_GAP);
        }
    }

    public void render(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Blending is enabled and the shader color is reset to opaque white before drawing, so
        // transparent texture pixels blend and the icons are not tinted.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);

        for (InventoryButton btn : buttons) {
            boolean hovered = isHovered(btn, mouseX, mouseY);

            // Each button draws the 20×20 background, then a translucent overlay when hovered,
            // then the 16×16 icon inset 2 px so it is centred.
            graphics.method_25290(TEX_BG, btn.x, btn.y, 0, 0, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE, BUTTON_SIZE);

            if (hovered) {
                graphics.method_25294(btn.x, btn.y, btn.x + BUTTON_SIZE, btn.y + BUTTON_SIZE, 0x33FFFFFF);
            }

            // Runs on every frame for each icon, passing false, false to method_4527 on the icon's
            // texture.
            noBlurNoMipmap(btn.icon);
            graphics.method_25290(btn.icon, btn.x + 2, btn.y + 2, 0, 0, 16, 16, 16, 16);
        }

    }

    /**
     * The buttons do not overlap, so at most one is hovered; the loop stops at the first match.
     */
    public void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        for (InventoryButton btn : buttons) {
            if (isHovered(btn, mouseX, mouseY)) {
                graphics.method_51438(class_310.method_1551().field_1772, btn.tooltip, mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Only button 0 is handled. Other buttons, and clicks outside the column, return false so the
     * caller can still process them. Coordinates are truncated to int before the hit test.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, class_437 currentScreen) {
        if (button != 0) return false;
        for (InventoryButton btn : buttons) {
            if (isHovered(btn, (int) mouseX, (int) mouseY)) {
                class_437 newScreen = btn.screenFactory.create(currentScreen);
                class_310.method_1551().method_1507(newScreen);
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds are half-open: a button covers x to x + 19 and y to y + 19, so clicks in the 2 px gap
     * between buttons hit none.
     */
    private boolean isHovered(InventoryButton btn, int mouseX, int mouseY) {
        return mouseX >= btn.x && mouseX < btn.x + BUTTON_SIZE
                && mouseY >= btn.y && mouseY < btn.y + BUTTON_SIZE;
    }

    /**
     * method_22813 is called with the location before method_4619 fetches the texture; when the
     * fetch returns null, nothing is changed.
     */
    private static void noBlurNoMipmap(class_2960 location) {
        class_1060 textureManager = class_310.method_1551().method_1531();
        textureManager.method_22813(location);
        class_1044 texture = textureManager.method_4619(location);
        if (texture != null) {
            texture.method_4527(false, false);
        }
    }
}
