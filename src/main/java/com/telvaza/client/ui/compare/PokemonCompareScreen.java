/*
 * Builds a two-sided species comparison. Each side has a search box whose text is matched against
 * TropiIndex species ids, and a chosen species becomes a Summary (types, base stats, move counts
 * and type matchups) plus a ModelWidget preview. method_25394 reruns layout on every call and
 * draws the stretched split background and the widgets. It then draws each side inside its own
 * clipped, scroll-translated viewport, and finally the suggestion dropdowns and the battle log
 * overlay at raised depth. The viewport rectangles and scroll limits recorded while drawing are
 * what the wheel handler tests and clamps against, so scrolling depends on an earlier draw. Clicks
 * and wheel input go first to the battle overlay when a result is shown, then to suggestion rows,
 * then to the base class.
 */
package com.telvaza.client.ui.compare;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.data.TropiIndex;
import com.telvaza.search.FuzzySpeciesResolver;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_1799;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * Per-side state lives in paired left/right fields. Every action that changes a side
 * (commitSelection, swapSides, resetAll) also drops battleResult, so a shown log always matches
 * the current pair.
 */
public class PokemonCompareScreen extends class_437 {

    /**
     * Passed to method_1507 by method_25419 when this screen closes.
     */
    private final class_437 parent;

    // Asset
    static final class_2960 TEX_SPLIT_BG = class_2960.method_60655("telvaza","textures/gui/main/splitbg.png");

    // Dimensions du PNG source
    private static final int SPLIT_TEX_W = 572;
    /**
     * Full source size of the split texture: blitStretched samples the whole region, and
     * scaledInsets scales the vertical insets by this height.
     */
    private static final int SPLIT_TEX_H = 414;
    /**
     * scaledInsets divides the horizontal insets by this half of SPLIT_TEX_W because it scales
     * them against one column width, not the whole texture.
     */
    private static final int SINGLE_PANEL_W = 286; // largeur nominale d’un panneau

    // Layout
    private int pad;
    /**
     * Main frame rectangle, recomputed by layout from the window size; the rest of the geometry in
     * the class derives from these values and pad.
     */
    private int mainX, mainY, mainW, mainH;
    private int lastWinW = -1, lastWinH = -1;

    // Hauteur verrouillée (réinitialisée au resize)
    private int lockedMainH = -1;

    // Hauteur par défaut : 75 %
    private static final float DEFAULT_MAIN_H_PCT = 0.75f;


    // UI sizes
    private static final int TYPE_PILL_H = 14;
    private static final int TYPE_PILL_VGAP = 4;
    private static final int TYPE_PILL_HGAP = 4;
    // --- Insets calés sur le PNG source
    private static final int SIDE_SRC_INSET_L = 22;
    /**
     * Left and right insets are in source pixels of one panel; scaledInsets converts them to the
     * current column width.
     */
    private static final int SIDE_SRC_INSET_R = 22;

// Haut/bas alignés sur l’image source (nombre de pixels à conserver comme marge interne)
    private static final int SIDE_SRC_INSET_T = 12;
    private static final int SIDE_SRC_INSET_B = 12;


    // ColonneS scrollables par moitié
    private int leftScrollY = 0, rightScrollY = 0;
    /**
     * Upper bounds for leftScrollY and rightScrollY, refreshed on each draw as measured content
     * height minus viewport height; zero when the content fits.
     */
    private int leftScrollMax = 0, rightScrollMax = 0;
    /**
     * Left viewport rectangle (x, y, width, height), written while drawing and reused by
     * method_25401 as the wheel hit area; all zero until the first draw.
     */
    private int lVX, lVY, lVW, lVH;
    /**
     * Right viewport rectangle, filled and used the same way as the left one.
     */
    private int rVX, rVY, rVW, rVH;
    private final Deque<int[]> clipStack = new ArrayDeque<>();

    // Search
    private class_342 leftSearch, rightSearch;
    /**
     * Suggestion rows per search box. A box present here has its dropdown drawn and clickable.
     * Entries are removed when its text empties, when a species resolves, or when any click lands.
     */
    private final Map<class_342, List<Opt>> open = new HashMap<>();
    /**
     * Dropdown geometry per box as {x, y, width, height, rowHeight}. Entries are put and removed
     * together with those in open.
     */
    private final Map<class_342, int[]> bounds = new HashMap<>();

    // Etat
    private final String PH_LEFT  = class_2561.method_43471("ui.compare.search_left").getString();
    /**
     * Placeholder texts are resolved once, when the fields are initialised, so they keep the
     * language active at that moment.
     */
    private final String PH_RIGHT = class_2561.method_43471("ui.compare.search_right").getString();
    /**
     * An empty string means no species is chosen on that side; runBattleTest does nothing but
     * clear the result unless both are non-empty.
     */
    private String leftId = "", rightId = "";
    private String leftForm = "", rightForm = "";
    /**
     * Null until a species is committed; the drawing code skips the header and the columns for a
     * null side.
     */
    private Summary left, right;

    // Modèles
    private ModelWidget leftModel, rightModel;
    private RenderablePokemon leftPoke, rightPoke;
    /**
     * Preview size the model widgets were last built for; -1 makes ensureModelSlots build them on
     * its first call.
     */
    private int lastPreview = -1;

    // Boutons
    private class_4185 closeBtn, swapBtn, resetBtn, testBtn;

    // Battle results
    private BattleSimulator.BattleResult battleResult = null;
    /**
     * Pixel offset into the battle log. The wheel handler keeps it within 0..battleMaxScroll, and
     * it is reset to 0 for each new simulation.
     */
    private int battleScrollY = 0;
    /**
     * runBattleTest sets this to an estimate, and every renderBattleResult call overwrites it from
     * the drawn geometry.
     */
    private int battleMaxScroll = 0;
    /**
     * Registered like the other widgets but enabled only while a result is shown; method_25394
     * switches it off otherwise.
     */
    private class_4185 battleCloseBtn;

    /**
     * Only stores the parent; the widgets and all geometry are built later, in method_25426.
     */
    public PokemonCompareScreen(class_437 parent) {
        super(class_2561.method_43471("ui.compare.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Runs first so mainW and pad hold real values for colW. The search boxes and buttons do
        // not exist yet, so this call only sets the frame.
        layout();
        // Charger la texture sans blur/mipmaps
        noBlurNoMipmap(TEX_SPLIT_BG);

        // Initial width only; layout replaces it with the inner panel width once the boxes exist.
        int colW = (mainW - pad * 3) / 2;
        leftSearch  = new class_342(field_22793, 0, 0, colW, 18, class_2561.method_43470(""));
        rightSearch = new class_342(field_22793, 0, 0, colW, 18, class_2561.method_43470(""));
        // Each keystroke reruns matching for that box, which may open its dropdown or commit a
        // species at once.
        leftSearch.method_1863(v -> onSearchChanged(leftSearch));
        rightSearch.method_1863(v -> onSearchChanged(rightSearch));
        method_37063(leftSearch);
        method_37063(rightSearch);

        closeBtn = class_4185.method_46430(class_2561.method_43471("ui.team.editor.cancel"), b -> method_25419())
                .method_46433(0,0).method_46437(72,20).method_46431();
        swapBtn  = class_4185.method_46430(class_2561.method_43471("ui.compare.swap"), b -> swapSides())
                .method_46433(0,0).method_46437(84,20).method_46431();
        resetBtn = class_4185.method_46430(class_2561.method_43471("ui.compare.reset"), b -> resetAll())
                .method_46433(0,0).method_46437(84,20).method_46431();
        testBtn  = class_4185.method_46430(class_2561.method_43471("ui.compare.test"), b -> runBattleTest())
                .method_46433(0,0).method_46437(72,20).method_46431();
        method_37063(testBtn);
        method_37063(resetBtn);
        method_37063(swapBtn);
        method_37063(closeBtn);

        // Battle close button
        battleCloseBtn = class_4185.method_46430(class_2561.method_43471("ui.compare.close"), b -> { battleResult = null; })
                .method_46433(0,0).method_46437(80,20).method_46431();
        method_37063(battleCloseBtn);

        // Second pass, now that every widget exists, to place the search boxes inside the panels
        // and the buttons along the bottom edge.
        layout();
    }

    private void runBattleTest() {
        // Both sides are required; with one missing, this only clears any earlier result.
        if (leftId.isEmpty() || rightId.isEmpty()) {
            battleResult = null;
            return;
        }
        // The simulator receives only the two ids; forms and summaries play no part.
        battleResult = BattleSimulator.simulate(leftId, rightId);
        battleScrollY = 0;
        // Calculate max scroll based on log length
        if (battleResult != null && !battleResult.log.isEmpty()) {
            int lineCount = battleResult.log.size();
            int lineH = field_22793.field_2000 + 4;
            // Estimate of a 20 px header plus one font line and 4 px per log line. For example, 30
            // lines with field_2000 at 9 give 20 + 30 * 13 = 410; with mainH 528 the visible part
            // is 428, so there is no scroll.
            int contentHeight = 20 + lineCount * lineH;
            int visibleHeight = mainH - 100;
            battleMaxScroll = Math.max(0, contentHeight - visibleHeight);
        }
    }

    private void renderBattleResult(class_332 g, int mouseX, int mouseY) {
        // Box is at most 500 by 380 px, centred, 30 px below mainY. With mainW 834 and mainH 528
        // it is 500 by 380 at mainX + 167. method_25402 and method_25401 repeat this exact math
        // for their hit tests.
        int boxW = Math.min(500, mainW - 30);
        int boxH = Math.min(380, mainH - 80);
        int boxX = mainX + (mainW - boxW) / 2;
        int boxY = mainY + 30;

        // Border
        g.method_25294(boxX - 3, boxY - 3, boxX + boxW + 3, boxY + boxH + 3, 0xFF666666);
        // Background
        g.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0xF5000000);

        // Title
        String title = class_2561.method_43471("ui.compare.battle_result").getString();
        int titleW = field_22793.method_1727(title);
        g.method_51433(field_22793, title, boxX + (boxW - titleW) / 2, boxY + 12, 0xFFFFFF, true);

        // Separator
        g.method_25294(boxX + 10, boxY + 36, boxX + boxW - 10, boxY + 37, 0x88FFFFFF);

        // Close button position
        battleCloseBtn.method_48229(boxX + boxW - battleCloseBtn.method_25368() - 12, boxY + boxH - battleCloseBtn.method_25364() - 12);
        // Position is set on every draw, 12 px in from the box's bottom-right corner. Both flags
        // are set here and cleared by method_25394 when no result is shown, which ties the button
        // to the overlay.
        battleCloseBtn.field_22764 = true;
        battleCloseBtn.field_22763 = true;

        // Content area with scissor for scrolling
        int contentY = boxY + 44;
        // Height left between the separator area and the close button: with boxH 380 and a 20 px
        // button, 380 - 56 - 20 - 16 = 288.
        int contentH = boxH - 56 - battleCloseBtn.method_25364() - 16;
        // Clips to the content area so scrolled lines outside it are not drawn; method_44380 after
        // the loop removes the clip.
        g.method_44379(boxX + 12, contentY, boxX + boxW - 12, contentY + contentH);

        // The start moves up by battleScrollY, so when unscrolled the first line sits 4 px below
        // the clip top.
        int y = contentY - battleScrollY + 4;
        int lineH = field_22793.field_2000;

        for (String line : battleResult.log) {
            if (line.isEmpty()) {
                // Blank lines add only half a line of space.
                y += lineH / 2;
                continue;
            }

            // Default color for lines that match no rule below. The chain is tested top to bottom,
            // so the first matching prefix or keyword decides both color and boldness.
            int color = 0xCCCCCC;
            boolean bold = false;

            // Color based on content
            if (line.startsWith("\u2550\u2550\u2550")) {
                color = 0x888888;
            } else if (line.startsWith("\u2500\u2500\u2500")) {
                color = 0x444444;
            } else if (line.startsWith("\u25b8")) {
                color = 0xFFDD44;
                bold = true;
                // This prefix also adds 2 px above the line, on top of the normal advance.
                y += 2;
            } else if (line.contains("\ud83c\udfc6")) {
                color = 0x44FF44;
                bold = true;
            } else if (line.contains("\u2696\ufe0f")) {
                color = 0xFFAA44;
                bold = true;
            } else if (line.contains("[+")) {
                color = 0x55FF88;
            } else if (line.toLowerCase().contains("winner") || line.toLowerCase().contains("vainqueur")) {
                // Keyword checks lower-case the line first and cover both English and French
                // wording.
                color = 0x55FF55;
                bold = true;
            } else if (line.toLowerCase().contains("advantage") || line.toLowerCase().contains("avantage") ||
                       line.toLowerCase().contains("sup\u00e9rieur") || line.toLowerCase().contains("meilleur")) {
                color = 0xFFDD55;
            } else if (line.toLowerCase().contains("score")) {
                color = 0x55DDFF;
                bold = true;
            } else if (line.contains("multiplicateur")) {
                color = 0xDD88FF;
            } else if (line.startsWith("  ") && !line.startsWith("    ")) {
                // Two or three leading spaces get this color; four or more fail this test and are
                // caught by the next rule.
                color = 0xDDDDDD;
            } else if (line.startsWith("    ")) {
                color = 0x999999;
            }

            // Draw line
            if (line.startsWith("\u2500\u2500\u2500")) {
                // Draw a line separator
                int lineY = y + lineH / 2;
                // Lines with the separator prefix draw a 1 px rule centred in the line slot
                // instead of text.
                g.method_25294(boxX + 24, lineY, boxX + boxW - 24, lineY + 1, 0x33FFFFFF);
            } else {
                g.method_51433(field_22793, line, boxX + 20, y, color, bold);
            }
            // Every non-blank line advances one font line plus 2 px, the step the max-scroll
            // formula below assumes.
            y += lineH + 2;
        }

        g.method_44380();

        // Calculate max scroll
        int totalHeight = battleResult.log.size() * (lineH + 2) + 40;
        // Recomputed from what was drawn. For example, 50 lines with field_2000 at 9 give 50 * 11
        // + 40 = 590, so with contentH 288 the log scrolls by up to 302 px.
        battleMaxScroll = Math.max(0, totalHeight - contentH);

        // Draw scroll indicator if needed
        if (battleMaxScroll > 0) {
            // Thumb height is proportional to the visible share, at least 20 px: 288 * 288 / 590
            // gives 140 px in the example above.
            int scrollBarH = Math.max(20, (contentH * contentH) / totalHeight);
            // Maps battleScrollY from 0..battleMaxScroll onto the track; the division only runs
            // when battleMaxScroll is above 0.
            int scrollBarY = contentY + (int)((contentH - scrollBarH) * ((float)battleScrollY / battleMaxScroll));
            int barX = boxX + boxW - 8;
            g.method_25294(barX, contentY, barX + 4, contentY + contentH, 0x33FFFFFF);
            g.method_25294(barX, scrollBarY, barX + 4, scrollBarY + scrollBarH, 0xAAFFFFFF);
        }
    }

    /**
     * Hands control back to the stored parent through method_1507.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    /**
     * Empty body, so this call draws nothing.
     */
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float delta) { }

    @Override
    public void method_25410(class_310 mc, int w, int h) {
        super.method_25410(mc, w, h);
        // ► Déverrouiller la hauteur puis recalculer le layout
        lockedMainH = -1;
        // Rerun at once so the search boxes and buttons move to the new frame without waiting for
        // the next draw.
        layout();
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Runs on every draw so geometry always matches the current size; placeholders are
        // refreshed because focus may have changed since the last call.
        layout();
        updateSearchPlaceholders();

        // 1) État de blending
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f,1f,1f,1f);

        // 2) Cadre principal — deux panneaux identiques côte à côte
        final int colW = (mainW - pad * 3) / 2;
        final int leftColX = mainX + pad;
        final int rightColX = mainX + pad * 2 + colW;

        // Décor : cadre dynamique entre header et barre de boutons
        final int headerH = 8;
        final int panelY = mainY + headerH;
        // Leaves room at the bottom for pad, the 20 px button row and 8 px, and never lets panelH
        // drop below 64. With mainY 96, mainH 528 and pad 8: bottomLimit 588, panelY 104, panelH
        // 484.
        final int bottomLimit = mainY + mainH - (pad + 20 + 8);
        final int panelH = Math.max(64, bottomLimit - panelY);
        // A single stretched blit covers both columns and the gap between them, so the two halves
        // of the texture line up with the columns.
        final int totalW = colW * 2 + pad;

        blitStretched(g, TEX_SPLIT_BG,
                leftColX, panelY, totalW, panelH,
                SPLIT_TEX_W, SPLIT_TEX_H);

        // 3) Widgets
        super.method_25394(g, mouseX, mouseY, delta);

        // 4) Geometrie côtés (insets identiques sur les deux panneaux)
        final int[] insets = scaledInsets(colW, panelH);
        // Shift the whole side content to the right
        final int leftOffsetX  = 14;

        // Left content starts after the scaled left inset plus a fixed 14 px shift and loses that
        // shift from its width, so its right edge stays at the inset.
        final int leftContentX = leftColX + insets[0] + leftOffsetX;
        final int leftContentY = panelY + insets[2];
        final int leftContentW = colW - insets[0] - insets[1] - leftOffsetX;
        final int leftContentH = panelH - insets[2] - insets[3];

        // Shift the whole side content to the left
        final int rightOffsetX = 14;
        final int rightShiftX  = -15;

        // The right side takes the same 14 px and is then moved back 15 px, a net shift of 1 px to
        // the left, while its width subtracts only the 14. The search box placement in layout uses
        // the matching -15.
        final int rightContentX = rightColX + insets[0] + rightOffsetX + rightShiftX;
        final int rightContentY = panelY + insets[2];
        final int rightContentW = colW - insets[0] - insets[1] - rightOffsetX;
        final int rightContentH = panelH - insets[2] - insets[3];

        // 5) Header + modèles / Colonnes scrollables
        final int preview = Math.max(88, Math.min(116, mainH - 300));
        // Rebuilds the model widgets only when this size has changed since the last draw.
        ensureModelSlots(preview);

        // Viewports scrollables sous la barre de recherche
        final int scrollTopLeft  = (leftSearch  != null) ? (leftSearch.method_46427()  + leftSearch.method_25364()  + 6) : leftContentY;
        final int scrollTopRight = (rightSearch != null) ? (rightSearch.method_46427() + rightSearch.method_25364() + 6) : rightContentY;

        lVX = leftContentX;
        // max keeps the viewport top inside the panel even if the search box sits above the
        // content top.
        lVY = Math.max(leftContentY, scrollTopLeft);
        lVW = leftContentW;
        // Viewport ends 30 px above the content bottom and is clamped at 0 for tiny windows.
        lVH = Math.max(0, leftContentY + leftContentH - lVY - 30);

        rVX = rightContentX;
        rVY = Math.max(rightContentY, scrollTopRight);
        rVW = rightContentW;
        rVH = Math.max(0, rightContentY + rightContentH - rVY - 30);

        // Côté gauche
        g.method_44379(lVX, lVY, lVX + lVW, lVY + lVH);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -leftScrollY, 0);
        int leftHeaderH = 0;
        // Header height stays 0 for an empty side, so the columns then start 10 px below the
        // viewport top.
        if (left != null) leftHeaderH = renderSideHeader(g, true,  lVX, lVY, lVW, preview);
        // Column height comes from a fixed formula, not from the drawn content, so the scroll
        // range does not depend on the viewport width.
        int leftColumnsDesired = measureColumnsHeight(lVW, left);
        int leftColumnsY = lVY + leftHeaderH + 10;
        renderColumns(g, lVX, leftColumnsY, lVW, leftColumnsDesired, left);
        g.method_51448().method_22909();
        g.method_44380();
        // Scroll range is measured content minus viewport height. For example, a header of 190, a
        // gap of 10 and columns of 208 in a 300 px viewport allow 108 px of scroll.
        leftScrollMax = Math.max(0, (leftHeaderH + 10 + leftColumnsDesired) - lVH);

        // Côté droit
        g.method_44379(rVX, rVY, rVX + rVW, rVY + rVH);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, -rightScrollY, 0);
        int rightHeaderH = 0;
        if (right != null) rightHeaderH = renderSideHeader(g, false, rVX, rVY, rVW, preview);
        int rightColumnsDesired = measureColumnsHeight(rVW, right);
        int rightColumnsY = rVY + rightHeaderH + 10;
        renderColumns(g, rVX, rightColumnsY, rVW, rightColumnsDesired, right);
        g.method_51448().method_22909();
        g.method_44380();
        rightScrollMax = Math.max(0, (rightHeaderH + 10 + rightColumnsDesired) - rVH);

        // 6) Overlays (suggestions + battle result)
        g.method_51448().method_22903();
        // Raised depth so the dropdowns draw over the side content and the models.
        g.method_51448().method_46416(0,0,300);
        renderSuggestions(g);
        g.method_51448().method_22909();

        // Battle result overlay
        g.method_51448().method_22903();
        // Battle overlay goes higher still, above the dropdowns.
        g.method_51448().method_46416(0, 0, 500);
        if (battleResult != null) {
            renderBattleResult(g, mouseX, mouseY);
        } else if (battleCloseBtn != null) {
            // Without a result the close button is switched off, so it neither shows nor takes
            // clicks.
            battleCloseBtn.field_22764 = false;
            battleCloseBtn.field_22763 = false;
        }
        g.method_51448().method_22909();
    }

    // ------------------------------ Layout ------------------------------
    /** Dessine la texture étirée sur tout le rectangle cible. */
    private static void blitStretched(class_332 g, class_2960 tex,
                                    int destX, int destY, int destW, int destH,
                                    int texW, int texH) {
        if (destW <= 0 || destH <= 0 || texW <= 0 || texH <= 0) return;
        // Source region is the whole texture, 0,0 to texW,texH, scaled into the destination, so
        // the image stretches with the frame instead of tiling.
        g.method_25293(tex, destX, destY, destW, destH, 0, 0, texW, texH, texW, texH);
    }

    private void layout() {
        // GUI scale, rounded and at least 1, widens pad by 2 px per step above 1: scale 2 gives
        // pad 8, scale 3 gives 10.
        int scale = (int) Math.max(1, Math.round(field_22787.method_22683().method_4495()));
        pad = Math.max(6, 6 + (scale - 1) * 2);
        int usableW = this.field_22789 - pad * 2;
        int usableH = this.field_22790 - pad * 2;

        // Largeur : ~2/3
        float widthRatio = 0.66f;
        // Two thirds of the usable width, at least 480 and never over the usable width. For a
        // 1280x720 window with pad 8: usableW 1264, and mainW = round(834.24) = 834.
        mainW = Math.min(usableW, Math.max(480, Math.round(usableW * widthRatio)));

        // Hauteur : DEFAULT_MAIN_H_PCT de l'espace utilisable, au moins minH, plafonnée à l'espace utilisable
        int minH = 260;
        // Same window: usableH 704, and 75 percent rounds to 528, which lies inside the 260..704
        // range.
        mainH = Math.min(usableH, Math.max(minH, Math.round(usableH * DEFAULT_MAIN_H_PCT)));

        // Centring gives mainX 223 and mainY 96 for the example.
        mainX = (this.field_22789 - mainW) / 2;
        mainY = (this.field_22790 - mainH) / 2;
        lastWinW = this.field_22789; lastWinH = this.field_22790;

        // The boxes exist only after method_25426 creates them, so the first layout call there
        // skips this block.
        if (leftSearch != null && rightSearch != null) {
            final int colW = (mainW - pad * 3) / 2;
            // Réplique la géométrie du cadre gauche pour la barre de recherche
            final int headerH = 8;
            final int panelY = mainY + headerH;
            final int bottomLimit = mainY + mainH - (pad + 20 + 8);
            final int panelH = Math.max(64, bottomLimit - panelY);
            final int[] ins = scaledInsets(colW, panelH);

            final int leftContentX = mainX + pad;
            final int rightContentX = mainX + pad * 2 + colW;
            final int innerW = colW - ins[0] - ins[1];

            // Search row sits 16 px below the scaled top inset, at the same y on both sides.
            final int searchY = panelY + ins[2] + 16;
            // Left box sits 10 px right of the inset. Its width is the inner width without insets,
            // for example 405 - 31 - 31 = 343 for the example frame.
            leftSearch.method_46421(leftContentX + ins[0] + 10);
            leftSearch.method_46419(searchY);
            leftSearch.method_25358(innerW);

            // Right box sits 15 px left of its inset, matching the right content shift used while
            // drawing.
            rightSearch.method_46421(rightContentX + ins[0] - 15);
            rightSearch.method_46419(searchY);
            rightSearch.method_25358(innerW);
        }

        if (closeBtn != null) {
            // Buttons are chained right to left from the frame's bottom-right corner with 8 px
            // gaps. In the example frame: close at x 977, swap at 885, reset at 793, test at 713,
            // all at y 596.
            closeBtn.method_48229(mainX + mainW - pad - closeBtn.method_25368(), mainY + mainH - pad - closeBtn.method_25364());
            swapBtn.method_48229(closeBtn.method_46426() - 8 - swapBtn.method_25368(), closeBtn.method_46427());
            resetBtn.method_48229(swapBtn.method_46426() - 8 - resetBtn.method_25368(), closeBtn.method_46427());
            testBtn.method_48229(resetBtn.method_46426() - 8 - testBtn.method_25368(), closeBtn.method_46427());
        }
    }

    // ------------------------------ Search ------------------------------
    private void onSearchChanged(class_342 box) {
        // Every text change rebuilds the suggestions from scratch; empty text closes this box's
        // dropdown and selects nothing.
        updateSearchPlaceholders();
        String raw = nz(box.method_1882());
        if (raw.isEmpty()) { open.remove(box); bounds.remove(box); return; }

        // Candidates are all index species ids, labelled by translated name. A candidate matches
        // when the typed text, after norm, is a substring of either the label or the id. Matches
        // are sorted by label and capped at 24, and openFiltered shows at most 8 of them.
        List<Opt> opts = TropiIndex.INSTANCE.speciesIds().stream().map(id -> {
                    class_2561 comp = translateSpeciesId(id);
                    String plain = comp.getString();
                    return new Opt(id, comp, plain);
                }).filter(o -> norm(o.sortKey).contains(norm(raw)) || norm(o.id).contains(norm(raw)))
                .sorted(Comparator.comparing(o -> o.sortKey))
                .limit(24)
                .collect(Collectors.toList());

        openFiltered(box, opts);

        // When the text already names a known species, directly or through FuzzySpeciesResolver,
        // it is committed and the dropdown closed, so typing a full name selects it without a
        // click.
        String resolved = optionalResolveSpecies(raw);
        if (resolved != null) {
            commitSelection(box, resolved);
            open.remove(box); bounds.remove(box);
        }
    }

    private void commitSelection(class_342 box, String id) {
        // The box decides the side: any box other than leftSearch counts as the right one. The
        // summary and model are rebuilt for the new id.
        if (box == leftSearch) {
            leftId = id;
            left = buildSummary(leftId, leftForm);
            ensureModelLeft();
        } else {
            rightId = id;
            right = buildSummary(rightId, rightForm);
            ensureModelRight();
        }
        // Clear battle result when team changes
        battleResult = null;
    }

    /** Affiche un tooltip quand le champ correspondant n'a pas le focus et est vide. */
    private void updateSearchTooltips() {
        // Each box gets the tooltip only while unfocused and empty; otherwise the tooltip is set
        // to null so it does not stay after typing.
        if (leftSearch != null) {
            if (!leftSearch.method_25370() && nz(leftSearch.method_1882()).isEmpty()) {
                leftSearch.method_47400(class_7919.method_47407(class_2561.method_43471("ui.compare.tip.search")));
            } else {
                leftSearch.method_47400(null);
            }
        }
        if (rightSearch != null) {
            if (!rightSearch.method_25370() && nz(rightSearch.method_1882()).isEmpty()) {
                rightSearch.method_47400(class_7919.method_47407(class_2561.method_43471("ui.compare.tip.search")));
            } else {
                rightSearch.method_47400(null);
            }
        }
    }

    /**
     * Count is right-aligned 6 px inside the box, and the label is trimmed to what fits left of it
     * with a 4 px gap. For example, innerW 120 and a 12 px count give countX = x + 102 and label
     * room (x + 98) - (x + 6) = 92 px.
     */
    private void drawLabelWithRightNumber(class_332 g, int x, int y, int innerW, String label, String countText) {
        int right = x + innerW - 6;
        int countW = field_22793.method_1727(countText);
        // max stops the count from starting left of the label start when it is wider than the box.
        int countX = Math.max(x + 6, right - countW);
        int availForLabel = Math.max(0, (countX - 4) - (x + 6));
        String trimmed = field_22793.method_27523(label, availForLabel);
        g.method_51433(field_22793, trimmed, x + 6, y, 0xFFFFFF, false);
        g.method_51433(field_22793, countText, countX, y, 0xFFFFFF, false);
    }


    // ------------------------------ Rendu d’un côté ------------------------------
    private int renderSideHeader(class_332 g, boolean leftSide, int x, int y, int w, int preview) {
        // Lays out name, model and type pills from top to bottom and returns the height used,
        // which the caller adds to place the stat columns.
        Summary s = leftSide ? left : right;
        if (s == null) return 0;
        int used = 0;

        // Name
        class_2561 name = s.displayName;
        // Name is centred 20 px below the viewport top, and the model starts 14 px below the name.
        int nameY = y + 20;
        g.method_51439(field_22793, name, x + (w - field_22793.method_27525(name)) / 2, nameY, 0xFFFFFF, false);

        // 3D model
        ModelWidget mw = leftSide ? leftModel : rightModel;
        int modelY = nameY + 14;
        int modelX = x + (w - preview) / 2;
        // The widget is repositioned here before each draw, so it follows scrolling and resizing
        // whatever coordinates it was built with.
        if (mw != null) {
            mw.method_46421(modelX);
            mw.method_46419(modelY);
            mw.method_25394(g, 0, 0, 0);
        }
        // Height used so far: the offset to the model top plus the square model size.
        used = (modelY - y) + preview;

        // Type pills under model
        int pillsH = measureTypePillsHeight(s.types, w);
        if (pillsH > 0) {
            int innerW = Math.max(0, w - 12);
            int startX = x + (w - innerW) / 2;
            // Pills start 8 px under the model and wrap to a new row, 14 + 4 px lower, when the
            // next pill plus its gap would pass the inner width.
            int curX = startX, curY = modelY + preview + 8, lineW = 0;
            for (String t : s.types) {
                String label = translateTypeId(t);
                // Pill width is the text width + 10, at least 40 px; the 4 px gap counts toward
                // the row width.
                int bw = Math.max(40, field_22793.method_1727(label) + 10);
                int total = bw + TYPE_PILL_HGAP;
                if (lineW + total > innerW) { curY += (TYPE_PILL_H + TYPE_PILL_VGAP); curX = startX; lineW = 0; }
                g.method_25294(curX, curY, curX + bw, curY + TYPE_PILL_H, 0xFF111111);
                g.method_49601(curX, curY, bw, TYPE_PILL_H, 0xFFFFFFFF);
                g.method_51433(field_22793, label, curX + (bw - field_22793.method_1727(label)) / 2, curY + 3, typeColor(t), false);
                curX += total; lineW += total;
            }
            // Pills can only increase the returned height, never reduce it.
            used = Math.max(used, (curY + TYPE_PILL_H) - y);
        }
        return used;
    }

    private void updateSearchPlaceholders() {
        if (leftSearch != null) {
            // Placeholder is shown only while the box is unfocused and empty, and set to null
            // otherwise.
            boolean show = !leftSearch.method_25370() && nz(leftSearch.method_1882()).isEmpty();
            leftSearch.method_1887(show ? PH_LEFT : null);
        }
        if (rightSearch != null) {
            boolean show = !rightSearch.method_25370() && nz(rightSearch.method_1882()).isEmpty();
            rightSearch.method_1887(show ? PH_RIGHT : null);
        }
    }

    private int measureTypePillsHeight(List<String> types, int w) {
        // Must wrap exactly as renderSideHeader does. For example, with innerW 100, two pills of
        // 46 + 4 px fit on one row (50 + 50 is not over 100), giving 14; a third pill opens a
        // second row, giving 2 * 14 + 4 = 32.
        if (types == null || types.isEmpty()) return 0;
        int innerW = Math.max(0, w - 12);
        int lineW = 0;
        int lines = 1;
        for (String t : types) {
            String label = translateTypeId(t);
            int bw = Math.max(40, field_22793.method_1727(label) + 10) + TYPE_PILL_HGAP;
            if (lineW + bw > innerW) { lines++; lineW = bw; }
            else lineW += bw;
        }
        return lines * TYPE_PILL_H + (lines - 1) * TYPE_PILL_VGAP;
    }

    private void renderColumns(class_332 g, int x, int y, int w, int h, Summary s) {
        // Splits the area into the stats and matchup boxes side by side, then places the moves box
        // under them at full width.
        if (h <= 0 || s == null) return;

        int boxPad = 8;
        int rowH = 10;  // compacté
        int gap = 6;    // compacté
        int titleH = 18;
        int footerH = 14;
        // Nominal stats box height: 18 + 6 * (10 + 6) + 14 = 128.
        int statsH = titleH + (6 * (rowH + gap)) + footerH;

        // Top row is the stats height capped at half the area, never under 92. With h 208 from
        // measureColumnsHeight, min(128, 104) = 104, so drawStatBox shrinks its rows to fit.
        int topRowH = Math.min(Math.max(statsH, 92), Math.max(92, h / 2));
        int halfW = (w - boxPad) / 2;

        // Box 1 — Stats
        drawStatBox(g, x, y, halfW, topRowH, s);

        // Box 2 — Matchups
        drawTypeBox(g, x + halfW + boxPad, y, halfW, topRowH, s);

        // Box 3 — Moves (full width)
        int movesTop = y + topRowH + boxPad;
        // Moves box takes what is left, at least 72 px: 208 - 104 - 8 = 96.
        int movesH = Math.max(72, h - topRowH - boxPad);
        drawMovesBox(g, x, movesTop, w, movesH, s);
    }

    // === Stats ===
    private void drawStatBox(class_332 g, int x, int y, int w, int h, Summary s) {
        // Draws six labelled bars, with row height and gap derived from the box height, then the
        // total at the bottom.
        g.method_49601(x, y, w, h, 0xFFFFFFFF);
        int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;

        String title = class_2561.method_43471("ui.compare.stats").getString();
        g.method_51433(field_22793, title, ix + 5, iy + 3, 0xFFFFFF, false);

        // Espace disponible pour les 6 lignes + espacements
        final int titleH = 18;
        final int footerH = 14;
        int innerH = Math.max(0, ih - titleH - footerH);
        // Row height is a tenth of the inner height, clamped to 8..12; the gap shares the rest
        // over five gaps, clamped to 3..6. With h 104: innerH 70, rowH 8, gap (70 - 48) / 5 = 4.
        int rowH = Math.max(8, Math.min(12, innerH / 10)); // ~10px par barre
        int gap  = Math.max(3, Math.min(6, (innerH - 6*rowH) / 5));

        int barX = ix + 6, barW = iw - 12;
        int yy = iy + titleH;

        final int scale = 160; // valeur correspondant à une barre pleine
        String[] keys = {"HP","Atk","Def","SpA","SpD","Spe"};
        int[] values = {s.hp, s.atk, s.def, s.spa, s.spd, s.spe};

        for (int i = 0; i < 6; i++) {
            g.method_51433(field_22793, keys[i], barX, yy - 1, 0xAAAAAA, false);
            int bx = barX + 36;
            int maxBar = barW - 40;
            // Bar length is value / 160 of the track, clamped to 2..maxBar, so values of 160 or
            // more fill it. For example, 80 on a 100 px track draws 50 px.
            int bw = Math.max(2, Math.min(maxBar, (int) ((values[i] / (double) scale) * maxBar)));

            g.method_25294(bx, yy, bx + bw, yy + rowH, 0xFF2B5FD9);
            // Number follows the bar but is pulled left so it stays inside the box when the bar is
            // long.
            g.method_51433(field_22793, String.valueOf(values[i]), Math.min(bx + bw + 4, ix + iw - 12), yy, 0xFFFFFF, false);
            yy += rowH + gap;
        }

        // BST en bas au centre (reste visible, car on plafonne rowH)
        String bst = class_2561.method_43469("ui.compare.bst_fmt", s.bst).getString();
        g.method_51433(field_22793, bst, ix + (iw - field_22793.method_1727(bst)) / 2, y + h - (footerH - 2), 0xFFFFFF, false);
    }

    private void drawTypeBox(class_332 g, int x, int y, int w, int h, Summary s) {
        // Shows counts of immunities, resistances and weaknesses, then a wrapped row of weakness
        // pills.
        g.method_49601(x, y, w, h, 0xFFFFFFFF);
        int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;

        String title = class_2561.method_43471("ui.compare.matchups").getString();
        g.method_51433(field_22793, title, ix + 5, iy + 3, 0xFFFFFF, false);

        int yy = iy + 18;
        drawLabelWithRightNumber(g, ix, yy, iw,
                class_2561.method_43471("ui.compare.immunities").getString(),
                String.valueOf(s.immune.size()));
        yy += 12;


        drawLabelWithRightNumber(g, ix, yy, iw,
                class_2561.method_43471("ui.compare.resists_quarter_half").getString(),
                String.valueOf(s.resistQuarter.size() + s.resistHalf.size()));
        yy += 12;


        drawLabelWithRightNumber(g, ix, yy, iw,
                class_2561.method_43471("ui.compare.weaknesses_two_four").getString(),
                String.valueOf(s.weakTwo.size() + s.weakFour.size()));
        yy += 12;

        if (!s.weakTwo.isEmpty() || !s.weakFour.isEmpty()) {
            String head = class_2561.method_43471("ui.compare.weak_to").getString() + " ";
            g.method_51433(field_22793, head, ix + 6, yy, 0xAAAAAA, false);
            int tx = ix + 6 + field_22793.method_1727(head), lineBase=yy;
            // Quadruple weaknesses are listed before double ones.
            for (String t : orderTypes(s.weakFour, s.weakTwo)) {
                String label = translateTypeId(t);
                int bw = Math.max(32, field_22793.method_1727(label) + 8);
                if (tx + bw > ix + iw - 6) { yy += 14; tx = ix + 6; }
                g.method_25294(tx, yy - 2, tx + bw, yy + 10, 0xFF111111);
                g.method_49601(tx, yy - 2, bw, 12, 0xFFFFFFFF);
                g.method_51433(field_22793, label, tx + (bw - field_22793.method_1727(label)) / 2, yy, typeColor(t), false);
                tx += bw + 4;
            }
        }
    }

    private void drawMovesBox(class_332 g, int x, int y, int w, int h, Summary s) {
        // Shows the move totals and the STAB count as two formatted lines; the height only sizes
        // the frame.
        g.method_49601(x, y, w, h, 0xFFFFFFFF);
        int ix = x + 1, iy = y + 1, iw = w - 2, ih = h - 2;

        String title = class_2561.method_43471("ui.compare.moves").getString();
        g.method_51433(field_22793, title, ix + 5, iy + 3, 0xFFFFFF, false);

        String l1 = class_2561.method_43469("ui.compare.moves.total_fmt", s.totalMoves, s.phys, s.spc, s.sta).getString();
        String l2 = class_2561.method_43469("ui.compare.moves.stab_fmt", s.stabCount).getString();
        g.method_51433(field_22793, l1, ix + 8, iy + 22, 0xFFFFFF, false);
        g.method_51433(field_22793, l2, ix + 8, iy + 36, 0xAAAAAA, false);

    }

    // ------------------------------ Modèles ------------------------------
    private void ensureModelSlots(int preview) {
        // Returns early when the size is unchanged, so models are rebuilt only when the preview
        // size changes, not on every draw.
        if (preview == lastPreview) return;
        lastPreview = preview;

        final int colW = (mainW - pad * 3) / 2;
        final int headerH = 8;
        final int panelY = mainY + headerH;
        final int bottomLimit = mainY + mainH - (pad + 20 + 8);
        final int panelH = Math.max(64, bottomLimit - panelY);
        final int[] ins = scaledInsets(colW, panelH);
        final int leftXContent  = mainX + pad         + ins[0];
        final int rightXContent = mainX + pad * 2 + colW + ins[0];
        final int contentW = colW - ins[0] - ins[1];
        // Nominal model top: the panel inset plus room for the name row. renderSideHeader moves
        // the widgets again before drawing them.
        final int y = panelY + ins[2] + 6 + 12 + 6;
        final int leftX  = leftXContent  + (contentW - preview) / 2;
        final int rightX = rightXContent + (contentW - preview) / 2;

        // Only sides with a summary get a widget.
        if (left != null) ensureModelLeft(leftX, y, preview);
        if (right != null) ensureModelRight(rightX, y, preview);
    }

    private void ensureModelLeft() {
        final int colW = (mainW - pad * 3) / 2;
        // Falls back to 120 when no draw has set lastPreview yet.
        final int preview = (lastPreview > 0 ? lastPreview : 120);
        // Rough placement centred in the column; renderSideHeader sets the real position when
        // drawing.
        final int x = mainX + pad + (colW - preview) / 2;
        final int y = mainY + 42 + 18;
        ensureModelLeft(x, y, preview);
    }
    private void ensureModelLeft(int x, int y, int preview) {
        // Each call replaces the previous widget. A blank id or an unknown species leaves the side
        // with no model.
        leftModel = buildModelWidget(leftId, leftForm, x, y, preview);
    }

    private void ensureModelRight() {
        final int colW = (mainW - pad * 3) / 2;
        final int preview = (lastPreview > 0 ? lastPreview : 120);
        final int x = mainX + pad * 2 + colW + (colW - preview) / 2;
        final int y = mainY + 42 + 18;
        ensureModelRight(x, y, preview);
    }
    private void ensureModelRight(int x, int y, int preview) {
        rightModel = buildModelWidget(rightId, rightForm, x, y, preview);
    }

    private ModelWidget buildModelWidget(String speciesId, String form, int x, int y, int size) {
        // Blank ids give no widget, and so do ids that PokemonSpecies cannot resolve.
        if (speciesId == null || speciesId.isBlank()) return null;
        Species sp = speciesFromAnyId(speciesId);
        if (sp == null) return null;

        Set<String> aspects = new HashSet<>();
        RenderablePokemon rp = new RenderablePokemon(sp, aspects, class_1799.field_8037);

        float inner = Math.max(12f, size - 16f);
        // Scale is (size - 16) / 30 clamped to 0.9..2.4. For the 88..116 sizes drawn here it
        // always comes out 2.4, since 88 already gives 72 / 30 = 2.4.
        float scale = Math.max(0.9f, Math.min(2.4f, inner / 30f));
        return new ModelWidget(x, y, size, size, rp, scale, 25.0f, -1.0, false, false);
    }

    // ------------------------------ Suggestions ------------------------------
    private void openFiltered(class_342 box, List<Opt> filtered) {
        // A dropdown opens only for the focused box with at least one match; otherwise it is
        // closed.
        if (box.method_25370() && !filtered.isEmpty()) {
            int x = box.method_46426(), w = box.method_25368(), row = field_22793.field_2000 + 6;
            // At most 8 rows are shown, each one font line plus 6 px tall.
            int max = Math.min(8, filtered.size()), h = max * row;
            int belowY = box.method_46427() + box.method_25364() + 1;
            int minY = mainY + 28, maxY = mainY + mainH - 36;
            // Placed under the box when it ends above mainY + mainH - 36; otherwise placed above
            // the box, but not higher than mainY + 28.
            int y = (belowY + h <= maxY) ? belowY : Math.max(minY, box.method_46427() - 1 - h);
            open.put(box, filtered.subList(0, max));
            bounds.put(box, new int[]{x, y, w, h, row});
        } else { open.remove(box); bounds.remove(box); }
    }

    private void renderSuggestions(class_332 g) {
        // Draws each open dropdown from its stored bounds, skipping a box that has no bounds or no
        // rows.
        for (var e : open.entrySet()) {
            var box = e.getKey(); var list = e.getValue();
            int[] b = bounds.get(box); if (b == null || list.isEmpty()) continue;
            int x = b[0], y = b[1], w = b[2], h = b[3], row = b[4];
            g.method_25294(x, y, x + w, y + h, 0xEE000000);
            g.method_49601(x, y, w, h, 0xFFFFFFFF);
            int yy = y;
            // Text is centred vertically in each row.
            for (Opt o : list) { g.method_51439(field_22793, o.label, x + 6, yy + (row - field_22793.field_2000)/2, 0xFFFFFF, true); yy += row; }
        }
    }

    /**
     * Precedence is the battle overlay first, then the suggestion rows, then base handling after
     * every dropdown is closed.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Check battle result click area first
        if (battleResult != null) {
            // Let the close button receive its click
            if (battleCloseBtn != null && battleCloseBtn.method_25405(mx, my)) {
                return battleCloseBtn.method_25402(mx, my, button);
            }
            // This hit box is the box drawn in renderBattleResult, its 3 px border included; clicks
            // inside it are swallowed so they do not reach widgets under the overlay.
            int boxW = Math.min(500, mainW - 30);
            int boxH = Math.min(380, mainH - 80);
            int boxX = mainX + (mainW - boxW) / 2;
            int boxY = mainY + 30;
            if (mx >= boxX - 3 && mx <= boxX + boxW + 3 && my >= boxY - 3 && my <= boxY + boxH + 3) {
                return true; // Consume click
            }
        }

        // Row index is the click offset divided by the row height: with row 15, a click 31 px
        // below the top hits row 2.
        for (var e : bounds.entrySet()) {
            int[] b = e.getValue(); if (b == null) continue;
            int x = b[0], y = b[1], w = b[2], h = b[3], row = b[4];
            if (mx >= x && mx <= x + w && my >= y && my <= y + h) {
                int idx = (int) ((my - y) / row);
                var list = open.getOrDefault(e.getKey(), List.of());
                // A hit commits that id to the owning side and closes all dropdowns; the box text
                // itself is left unchanged.
                if (idx >= 0 && idx < list.size()) { commitSelection(e.getKey(), list.get(idx).id); open.clear(); bounds.clear(); return true; }
            }
        }
        // Any other click closes every dropdown before the base class handles it, so clicking
        // elsewhere dismisses the suggestions.
        open.clear(); bounds.clear();
        updateSearchPlaceholders();
        return super.method_25402(mx, my, button);
    }

    // ------------------------------ Actions ------------------------------
    private void swapSides() {
        // Ids, forms, summaries and built model widgets are swapped together so each side keeps a
        // matching set; the search box text stays as typed.
        String tId = leftId;
        leftId = rightId; rightId = tId;

        String tForm = leftForm;
        leftForm = rightForm; rightForm = tForm;

        Summary tS = left;
        left = right; right = tS;

        ModelWidget tW = leftModel;
        leftModel = rightModel; rightModel = tW;

        battleResult = null;
    }
    private void resetAll() {
        // Returns both sides to the empty state used before any selection, search text included.
        rightId = ""; leftId="";
        rightForm = ""; leftForm = "";
        right = null; left = null;
        rightModel = null; leftModel = null;
        leftSearch.method_1852(""); rightSearch.method_1852("");
        battleResult = null;
    }

    // ------------------------------ Data ------------------------------
    private Summary buildSummary(String speciesId, String formId) {
        // Starts with only the id and display name. When the index has no JSON for the id, types
        // stay empty, numbers stay 0 and no matchups are computed.
        Summary s = new Summary(); s.id = speciesId;
        s.displayName = translateSpeciesId(speciesId);

        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            // Types + stats via helpers
            s.types = readTypes(js);
            int[] st = readBaseStats(js);
            s.hp = st[0]; s.atk = st[1]; s.def = st[2]; s.spa = st[3]; s.spd = st[4]; s.spe = st[5];
            // BST is the sum of the six stats, including any defaults filled in by readBaseStats.
            s.bst = Arrays.stream(st).sum();
            // Moves
            Set<String> moves = collectMoves(js, formId);
            // The total counts every distinct move id, even ones the index cannot find; only found
            // moves are split by category. For example, 10 ids with 2 unknown give totalMoves 10
            // but phys + spc + sta = 8.
            s.totalMoves = moves.size();
            int phys=0, spc=0, sta=0, stab=0;
            for (String mv : moves) {
                Optional<JsonObject> mo = TropiIndex.INSTANCE.findMove(mv);
                if (mo.isPresent()) {
                    String cat = get(mo.get(), "category", "");
                    // Any category other than physical or special, a missing one included, counts
                    // as status.
                    if ("physical".equalsIgnoreCase(cat)) phys++;
                    else if ("special".equalsIgnoreCase(cat)) spc++;
                    else sta++;
                    String mt = get(mo.get(), "type", "");
                    // A found move whose type equals one of the species types, after normalizeId
                    // on both, counts toward STAB.
                    if (!mt.isBlank() && s.types.stream().anyMatch(t -> normalizeId(t).equals(normalizeId(mt)))) stab++;
                }
            }
            s.phys=phys; s.spc=spc; s.sta=sta; s.stabCount=stab;
            // Matchups
            computeMatchups(s);
        });
        return s;
    }

    private void computeMatchups(Summary s) {
        // For each attacking type, multiplies the chart entries for every defending type of the
        // species; missing rows or columns count as 1.0. For example, rock into fire/flying is 2.0
        // * 2.0 = 4.0, and ground into the same is 2.0 * 0.0 = 0.
        Map<String, Double> multByAtkType = new LinkedHashMap<>();
        for (String atk : TYPE_COLORS.keySet()) {
            double m = 1.0;
            for (String def : s.types) {
                m *= TYPE_CHART.getOrDefault(normalizeId(atk), Collections.emptyMap()).getOrDefault(normalizeId(def), 1.0);
            }
            multByAtkType.put(normalizeId(atk), m);
        }
        for (var e : multByAtkType.entrySet()) {
            String t = e.getKey(); double m = e.getValue();
            // Buckets by multiplier: exactly 0 is immune, 4 or more quadruple, above 1 double,
            // 0.25 or less quarter, below 1 half; exactly 1 lands in no list. Lists follow the
            // iteration order of TYPE_COLORS.
            if (m == 0.0) s.immune.add(t);
            else if (m >= 4.0) s.weakFour.add(t);
            else if (m > 1.0) s.weakTwo.add(t);
            else if (m <= 0.25) s.resistQuarter.add(t);
            else if (m < 1.0) s.resistHalf.add(t);
        }
    }

    // ------------------------------ Draw helpers ------------------------------
    private static final class Summary {
        /**
         * Types hold normalized ids; the matchup lists hold the attacking type ids filled in by
         * computeMatchups.
         */
        String id; class_2561 displayName; List<String> types=new ArrayList<>();
        int hp, atk, def, spa, spd, spe, bst, totalMoves, phys, spc, sta, stabCount;
        List<String> weakTwo=new ArrayList<>(), weakFour=new ArrayList<>(), resistHalf=new ArrayList<>(), resistQuarter=new ArrayList<>(), immune=new ArrayList<>();
    }

    private static final class Opt {
        /**
         * sortKey is the plain translated name, used both for matching and for ordering; id is
         * what gets committed.
         */
        final String id; final class_2561 label; final String sortKey;
        Opt(String id, class_2561 label, String sortKey) { this.id=id; this.label=label; this.sortKey=sortKey; }
    }

    // ------------------------------ Couleurs & chart ------------------------------
    private static final Map<String,Integer> TYPE_COLORS = Map.ofEntries(
            Map.entry("normal",0xA8A77A), Map.entry("fire",0xEE8130), Map.entry("water",0x6390F0),
            Map.entry("electric",0xF7D02C), Map.entry("grass",0x7AC74C), Map.entry("ice",0x96D9D6),
            Map.entry("fighting",0xC22E28), Map.entry("poison",0xA33EA1), Map.entry("ground",0xE2BF65),
            Map.entry("flying",0xA98FF3), Map.entry("psychic",0xF95587), Map.entry("bug",0xA6B91A),
            Map.entry("rock",0xB6A136), Map.entry("ghost",0x735797), Map.entry("dragon",0x6F35FC),
            Map.entry("dark",0x705746), Map.entry("steel",0xB7B7CE), Map.entry("fairy",0xD685AD)
    );

    /** Tiny type chart (Gen-6+). attacker -> default rows, value !=1 = multiplier. */
    private static final Map<String, Map<String,Double>> TYPE_CHART = TypeChart.standard();

    // ------------------------------ Small utils ------------------------------
    /** Insets internes proportionnels à la taille du cadre, pour coller au visuel. */
    private static int[] scaledInsets(int destW, int destH) {
        // Insets scale with the drawn size: horizontal ones against one panel width, vertical ones
        // against the texture height. A column 405 wide gives round(405 * 22 / 286) = 31; a panel
        // 484 high gives round(484 * 12 / 414) = 14.
        int l = Math.round(destW * SIDE_SRC_INSET_L / (float)SINGLE_PANEL_W);
        int r = Math.round(destW * SIDE_SRC_INSET_R / (float)SINGLE_PANEL_W);
        int t = Math.round(destH * SIDE_SRC_INSET_T / (float)SPLIT_TEX_H);
        int b = Math.round(destH * SIDE_SRC_INSET_B / (float)SPLIT_TEX_H);
        return new int[]{l, r, t, b};
    }

    private static List<String> readTypes(JsonObject js) {
        List<String> out = new ArrayList<>();

        // Without a types array, tries the three key pairs in order and stops at the first pair
        // that yields any type; a blank secondary type is skipped.
        if (!js.has("types") || !js.get("types").isJsonArray()) {
            String[][] candidates = {
                    {"primaryType","secondaryType"},
                    {"primary_type","secondary_type"},
                    {"type1","type2"}
            };
            for (String[] pair : candidates) {
                if (js.has(pair[0]) && js.get(pair[0]).isJsonPrimitive()) out.add(normalizeId(js.get(pair[0]).getAsString()));
                if (js.has(pair[1]) && js.get(pair[1]).isJsonPrimitive()) {
                    String v = js.get(pair[1]).getAsString();
                    if (!v.isBlank()) out.add(normalizeId(v));
                }
                if (!out.isEmpty()) break;
            }
        } else {
            for (var e : js.getAsJsonArray("types")) if (e.isJsonPrimitive()) out.add(normalizeId(e.getAsString()));
        }
        // Never empty: a species with no readable type is treated as normal.
        return out.isEmpty()? List.of("normal") : out;
    }

    private static int[] readBaseStats(JsonObject js) {
        int[] st = new int[]{45,49,49,65,65,45}; // valeurs par défaut

        // aliases :
        // On mappe bien l’ordre [0]=HP, [1]=Atk, [2]=Def, [3]=SpA, [4]=SpD, [5]=Spe
        String[][] aliases = {
                {"hp","hp"},
                {"atk","attack","atk"},
                {"def","defence","defense"},
                {"spa","special_attack","sp_attack","sp_atk"},
                {"spd","special_defence","special_defense","sp_defence","sp_defense","sp_def"},
                {"spe","speed"}
        };

        // Uses the first of the container keys that holds an object; with none, all six defaults
        // are returned.
        JsonObject so = null;
        String[] containers = {"baseStats","base_stats","stats"};
        for (String c : containers) if (js.has(c) && js.get(c).isJsonObject()) { so = js.getAsJsonObject(c); break; }
        if (so == null) return st;

        for (int i=0;i<aliases.length;i++) {
            // For each stat the first alias present wins; stats with no alias present keep their
            // default.
            for (String k : aliases[i]) if (so.has(k)) { st[i] = so.get(k).getAsInt(); break; }
        }
        return st;
    }

    private static Set<String> collectMoves(JsonObject base, String formId) {
        // Insertion order is kept, so the set lists moves in the order first seen.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        // base: entrées du type "gen9:brave_bird"
        if (base.has("moves")) {
            for (var el : base.getAsJsonArray("moves")) {
                if (!el.isJsonPrimitive()) continue;
                String raw = el.getAsString();
                int c = raw.indexOf(':');
                // Entries with no colon, or a colon at the very start, are skipped; the id is the
                // text after the first colon, so tm:tackle and egg:tackle both become tackle.
                if (c <= 0) continue;
                String moveId = normalizeId(raw.substring(c + 1));
                ids.add(moveId); // on rassemble par ID canonique (évite les doublons de labels)
            }
        }
        return ids;
    }


    /**
     * Returns def when the key is missing or holds an object or array.
     */
    private static String get(JsonObject o, String k, String def) { return (o.has(k) && o.get(k).isJsonPrimitive()) ? o.get(k).getAsString() : def; }

    /** Resolve user input into a known species id, or null if not found. */
    private static String optionalResolveSpecies(String input) {
        String raw = nz(input); if (raw.isEmpty()) return null;
        // The fuzzy result is preferred, and the raw text is tried when the resolver gives null;
        // either way the id must exist in TropiIndex, or null is returned.
        String resolved = Optional.ofNullable(FuzzySpeciesResolver.resolve(raw)).orElse(raw);
        return TropiIndex.INSTANCE.getSpecies(resolved).isPresent() ? resolved : null;
    }

    // === Rendu 1:1 (sans blur/mipmaps) ===

    private static void noBlurNoMipmap(class_2960 rl) {
        // Called from method_25426 so the stretched background is sampled without linear filtering
        // or mipmaps when drawn.
        class_1060 tm = class_310.method_1551().method_1531();
        tm.method_22813(rl); // bind
        class_1044 t = tm.method_4619(rl);
        if (t != null) {
            t.method_4527(false, false); // linear=false, mipmap=false
        }
    }

    private static Species speciesFromAnyId(String input) {
        if (input == null || input.isBlank()) return null;
        // Ids with a colon are parsed as given, while bare ids get the cobblemon namespace; a
        // parse that yields null ends in null.
        class_2960 rl = input.contains(":")
                ? class_2960.method_12829(input)
                : class_2960.method_60655("cobblemon", input);
        if (rl == null) return null;
        return PokemonSpecies.INSTANCE.getByIdentifier(rl);
    }

    private static class_2561 translateSpeciesId(String id) {
        Species sp = speciesFromAnyId(id);
        // Unknown ids still get a readable label: for example, Mr. Mime normalizes to mr_mime and
        // beautifies to Mr Mime.
        if (sp != null) return sp.getTranslatedName();
        return class_2561.method_43470(beautify(normalizeId(id)));
    }
    private static String translateTypeId(String raw) {
        // Blank input yields a fixed placeholder string.
        if (raw==null||raw.isBlank()) return "\u2014";
        String id = normalizeId(raw);
        class_2477 lang = class_2477.method_10517();
        // Tries three translation key patterns and uses the first the language has; otherwise the
        // id is beautified, so fire becomes Fire.
        String[] c = {"type.cobblemon."+id, "cobblemon.type."+id, "telvaza.type."+id};
        for (String k : c) if (lang.method_4678(k)) return class_2561.method_43471(k).getString();
        return beautify(id);
    }
    /**
     * Types missing from TYPE_COLORS get a neutral grey.
     */
    private static int typeColor(String raw){ return TYPE_COLORS.getOrDefault(normalizeId(raw), 0xBBBBBB); }

    /**
     * Null-safe trim, used for every read of search box text.
     */
    private static String nz(String s){ return s==null?"":s.trim(); }
    /**
     * Splits on underscore, colon or slash, drops empty parts and capitalises each one:
     * gen9:brave_bird becomes Gen9 Brave Bird.
     */
    private static String beautify(String id){ return Arrays.stream(id.split("[_:/]")).filter(s->!s.isEmpty()).map(s -> s.substring(0,1).toUpperCase(Locale.ROOT)+s.substring(1)).collect(Collectors.joining(" ")); }
    private static String normalizeId(String raw) {
        if (raw == null) return "";
        // Decomposes the text and drops combining marks, so Flabébé becomes flabebe.
        String id = java.text.Normalizer.normalize(raw, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+","");
        id = id.trim().toLowerCase(java.util.Locale.ROOT);
        id = id.replace(' ', '_').replace('-', '_').replace("\u2019","").replace("'","");
        // Anything other than lowercase letters, digits, underscore and colon becomes an
        // underscore, so dots and other punctuation act as separators.
        id = id.replaceAll("\\s+", "_").replaceAll("[^a-z0-9_:]+", "_");
        // A leading h: or m: prefix is dropped; other prefixes such as cobblemon: stay.
        if (id.startsWith("h:") || id.startsWith("m:")) id = id.substring(2);
        // collapse répétitions de "_" introduites par les remplacements
        id = id.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return id;
    }
    /**
     * A looser key than normalizeId, used for search matching: separators become spaces and runs
     * of other characters collapse to one space, so typing mr m matches both Mr. Mime and mr_mime.
     */
    private static String norm(String s){ if(s==null) return ""; String n = java.text.Normalizer.normalize(s,java.text.Normalizer.Form.NFD).replaceAll("\\p{M}+","").toLowerCase(Locale.ROOT);
        n = n.replace(':',' ').replace('/',' ').replace('_',' ').replace('-',' '); n=n.replaceAll("[^a-z0-9]+"," ").trim(); return n; }
    private static List<String> orderTypes(List<String> four, List<String> two) {
        // Returns a new list with the quadruple entries first; neither input is changed.
        List<String> out=new ArrayList<>(); out.addAll(four); out.addAll(two); return out;
    }

    // ------------------------------ Minimal type chart ------------------------------
    private static final class TypeChart {
        /**
         * Rows are keyed by attacking type and list only non-neutral defenders; callers treat any
         * absent key as 1.0.
         */
        static Map<String, Map<String,Double>> standard() {
            Map<String, Map<String,Double>> m = new LinkedHashMap<>();
            put(m,"normal", map(p("rock",0.5), p("ghost",0.0), p("steel",0.5)));
            put(m,"fire", map(p("fire",0.5), p("water",0.5), p("grass",2.0), p("ice",2.0), p("bug",2.0),
                    p("rock",0.5), p("dragon",0.5), p("steel",2.0)));
            put(m,"water", map(p("fire",2.0), p("water",0.5), p("grass",0.5), p("ground",2.0), p("rock",2.0), p("dragon",0.5)));
            put(m,"electric", map(p("water",2.0), p("electric",0.5), p("grass",0.5), p("ground",0.0), p("flying",2.0), p("dragon",0.5)));
            put(m,"grass", map(p("fire",0.5), p("water",2.0), p("grass",0.5), p("poison",0.5), p("ground",2.0),
                    p("flying",0.5), p("bug",0.5), p("rock",2.0), p("dragon",0.5), p("steel",0.5)));
            put(m,"ice", map(p("fire",0.5), p("water",0.5), p("grass",2.0), p("ice",0.5), p("ground",2.0),
                    p("flying",2.0), p("dragon",2.0), p("steel",0.5)));
            put(m,"fighting", map(p("normal",2.0), p("ice",2.0), p("poison",0.5), p("flying",0.5), p("psychic",0.5),
                    p("bug",0.5), p("rock",2.0), p("ghost",0.0), p("dark",2.0), p("steel",2.0), p("fairy",0.5)));
            put(m,"poison", map(p("grass",2.0), p("poison",0.5), p("ground",0.5), p("rock",0.5), p("ghost",0.5),
                    p("steel",0.0), p("fairy",2.0)));
            put(m,"ground", map(p("fire",2.0), p("electric",2.0), p("grass",0.5), p("poison",2.0), p("flying",0.0),
                    p("bug",0.5), p("rock",2.0), p("steel",2.0)));
            put(m,"flying", map(p("electric",0.5), p("grass",2.0), p("fighting",2.0), p("bug",2.0), p("rock",0.5), p("steel",0.5)));
            put(m,"psychic", map(p("fighting",2.0), p("poison",2.0), p("psychic",0.5), p("dark",0.0), p("steel",0.5)));
            put(m,"bug", map(p("fire",0.5), p("grass",2.0), p("fighting",0.5), p("poison",0.5), p("flying",0.5),
                    p("psychic",2.0), p("ghost",0.5), p("dark",2.0), p("steel",0.5), p("fairy",0.5)));
            put(m,"rock", map(p("fire",2.0), p("ice",2.0), p("fighting",0.5), p("ground",0.5), p("flying",2.0), p("bug",2.0), p("steel",0.5)));
            put(m,"ghost", map(p("normal",0.0), p("psychic",2.0), p("ghost",2.0), p("dark",0.5)));
            put(m,"dragon", map(p("dragon",2.0), p("steel",0.5), p("fairy",0.0)));
            put(m,"dark", map(p("fighting",0.5), p("psychic",2.0), p("ghost",2.0), p("dark",0.5), p("fairy",0.5)));
            put(m,"steel", map(p("fire",0.5), p("water",0.5), p("electric",0.5), p("ice",2.0), p("rock",2.0), p("steel",0.5), p("fairy",2.0)));
            put(m,"fairy", map(p("fire",0.5), p("fighting",2.0), p("poison",0.5), p("dragon",2.0), p("dark",2.0),  p("steel",0.5)));
            return m;
        }
        // helpers
        private static void put(Map<String, Map<String, Double>> m, String atk, Map<String, Double> row) { m.put(atk, row); }
        @SafeVarargs private static Map<String,Double> map(Map.Entry<String, Double>... e){ Map<String,Double> r=new HashMap<>(); for (var x:e) r.put(x.getKey(), x.getValue()); return r; }
        private static Map.Entry<String,Double> p(String k, double v){ return Map.entry(k,v); }
    }

    private int measureColumnsHeight(int w, Summary s) {
        // Returns a fixed height that does not depend on w: the nominal stats box of 128, an 8 px
        // gap and the 72 px minimum moves box give 208. An empty side gives 0.
        if (s == null) return 0;
        int boxPad = 8;
        int rowH = 10;
        int gap = 6;
        int titleH = 18;
        int footerH = 14;
        int statsH = titleH + (6 * (rowH + gap)) + footerH;

        int movesMin = 72;
        return statsH + boxPad + movesMin;
    }

    @Override
    public boolean method_25401(double mx, double my, double hScroll, double vScroll) {
        // Each wheel notch moves 18 px; vertical input is used when present, horizontal input
        // otherwise.
        final int step = 18;
        double delta = (vScroll != 0.0) ? vScroll : hScroll;

        // Scroll battle results if visible
        if (battleResult != null) {
            // The overlay scroll hit box is again the drawn box with its border; wheel input inside
            // it scrolls only the battle log.
            int boxW = Math.min(500, mainW - 30);
            int boxH = Math.min(380, mainH - 80);
            int boxX = mainX + (mainW - boxW) / 2;
            int boxY = mainY + 30;
            if (mx >= boxX - 3 && mx <= boxX + boxW + 3 && my >= boxY - 3 && my <= boxY + boxH + 3) {
                // Positive delta scrolls toward the top: from 30 with delta -1 the offset becomes
                // 48, then it is clamped to 0..battleMaxScroll.
                battleScrollY = class_3532.method_15340(battleScrollY - (int)(delta * step), 0, battleMaxScroll);
                return true;
            }
        }

        // Side viewports come from the last draw. The left one is tested first, and input outside
        // both goes to the base class.
        if (mx >= lVX && mx <= lVX + lVW && my >= lVY && my <= lVY + lVH) {
            leftScrollY  = class_3532.method_15340(leftScrollY  - (int)(delta * step), 0, leftScrollMax);
            return true;
        }
        if (mx >= rVX && mx <= rVX + rVW && my >= rVY && my <= rVY + rVH) {
            rightScrollY = class_3532.method_15340(rightScrollY - (int)(delta * step), 0, rightScrollMax);
            return true;
        }
        return super.method_25401(mx, my, hScroll, vScroll);
    }

}
