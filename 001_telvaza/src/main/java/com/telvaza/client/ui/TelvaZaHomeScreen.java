package com.telvaza.client.ui;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.client.ui.compare.PokemonCompareScreen;
import com.telvaza.data.TropiIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

/**
 * Home screen of the wiki: a main panel of favorite and recent chips plus addon sections, and an
 * optional right-hand encounter panel toggled by an arrow button. Layout is computed lazily and
 * redone whenever the window size changes or needsLayout is set.
 */
public class TelvaZaHomeScreen extends class_437 {

    private class_342 search;
    private class_4185 btnSearch, btnClose, btnCompare, btnItems;
    private TelvaZaCommons.ArrowButton btnRight;
    private TelvaZaCommons.ClientStore store;
    private final List<TelvaZaCommons.Rect> homeClickRects = new ArrayList<>();

    /**
     * Guards the one-time pruning of stored favorites and history to what fits on screen; reset on
     * resize so the pruning runs again against the new width.
     */
    private boolean homePrunedOnce = false;


    private int mainX, mainY, mainW, mainH;
    private int rightX, rightY, rightW, rightH;

    private int scrollY = 0, maxScroll = 0;

    private int pad;
    private final int gap = 18;
    private final int headH = 40;
    private final int cardPad = 10;
    private int lastWinW = -1, lastWinH = -1;
    private boolean needsLayout = true;

    private boolean rightOpen = false;


    private EncounterStatsPanel encounterPanel;


    /**
     * Static, so sections registered here are shared by every instance of this screen and persist
     * across openings until cleared.
     */
    private static final List<AddonSection> ADDON_SECTIONS = new ArrayList<>();


    private static final float SIDE_W_RATIO = 0.23f;
    private static final int SIDE_W_MIN = 132;
    private static final int SIDE_W_MAX = 190;

    public TelvaZaHomeScreen() {
        super(class_2561.method_43471("screen.telvaza.title"));
        this.store = TelvaZaCommons.ClientStore.load();
        this.encounterPanel = new EncounterStatsPanel();
    }

    /**
     * Sections render below the built-in favorites and recent sections, in registration order.
     * Duplicates are not filtered, so registering one twice draws it twice.
     */
    public static void registerAddonSection(AddonSection section) {
        ADDON_SECTIONS.add(section);
    }

    public static void clearAddonSections() {
        ADDON_SECTIONS.clear();
    }

    @Override
    protected void method_25426() {
        needsLayout = true;

        search = new class_342(this.field_22793, 0, 0, 20, 20, class_2561.method_43471("screen.telvaza.search_placeholder"));
        search.method_1880(128);
        method_37063(search);

        btnSearch = class_4185.method_46430(class_2561.method_43471("screen.telvaza.search"), b -> doSearch())
                .method_46434(0, 0, 92, 20)
                .method_46431();
        method_37063(btnSearch);

        btnCompare = class_4185.method_46430(
                        class_2561.method_43471("ui.compare.open"),
                        b -> field_22787.method_1507(new PokemonCompareScreen(this))
                ).method_46437(120, 20)
                .method_46431();
        method_37063(btnCompare);

        btnItems = class_4185.method_46430(
                        class_2561.method_43471("screen.telvaza.items.button"),
                        b -> field_22787.method_1507(new ItemSearchScreen(this))
                ).method_46437(80, 20)
                .method_46431();
        method_37063(btnItems);

        btnClose = class_4185.method_46430(class_5244.field_24334, b -> method_25419())
                .method_46434(field_22789 - 80, field_22790 - 28, 70, 20)
                .method_46431();
        method_37063(btnClose);


        // The arrow sits between the main and side panels. Toggling only sets needsLayout; the new
        // geometry is applied on the next render frame.
        btnRight = new TelvaZaCommons.ArrowButton(
                0, 0, 16, 48,
                TelvaZaCommons.TEX_ARROW_R, TelvaZaCommons.TEX_ARROW_R_H, TelvaZaCommons.TEX_ARROW_R_P,
                () -> {
                    rightOpen = !rightOpen;
                    if (rightOpen) {
                        // Encounter data is refreshed each time the panel opens, not while it
                        // stays open.
                        encounterPanel.refreshData();
                    }
                    needsLayout = true;
                }
        );
        method_37063(btnRight);

        prepareUiIcons();
        layout();
        positionSearchBar();
    }

    private void prepareUiIcons() {
        TelvaZaCommons.noBlurNoMipmap(TelvaZaCommons.TEX_ARROW_L);
        TelvaZaCommons.noBlurNoMipmap(TelvaZaCommons.TEX_ARROW_L_H);
        TelvaZaCommons.noBlurNoMipmap(TelvaZaCommons.TEX_ARROW_L_P);
        TelvaZaCommons.noBlurNoMipmap(TelvaZaCommons.TEX_ARROW_R);
        TelvaZaCommons.noBlurNoMipmap(TelvaZaCommons.TEX_ARROW_R_H);
        TelvaZaCommons.noBlurNoMipmap(TelvaZaCommons.TEX_ARROW_R_P);
    }

    private void layout() {
        // Reloads the store on every layout, so favorites or history changed on another screen
        // show up after returning here.
        this.store = TelvaZaCommons.ClientStore.load();

        // GUI scale is rounded and floored at 1. Padding grows with scale: scale 1 gives 6, scale
        // 3 gives 10.
        int scale = (int)Math.max(1, Math.round(this.field_22787.method_22683().method_4495()));
        pad = Math.max(6, 6 + 2 * (scale - 1));

        int usableW = this.field_22789 - pad * 2;
        int usableH = this.field_22790 - pad * 2;

        // Higher GUI scales get a smaller share of the width because each GUI unit already covers
        // more pixels.
        float baseRatio =
                switch (scale) {
                    case 1 -> 0.62f;
                    case 2 -> 0.54f;
                    case 3 -> 0.46f;
                    default -> 0.42f;
                };

        float mainRatio = baseRatio;
        int targetMain = (int)(usableW * mainRatio);
        // The main panel is clamped to 380..720. With usableW 1000 at scale 1 this is 620.
        targetMain = Math.max(380, Math.min(targetMain, 720));

        // The side panel is 23% of the main width, clamped to 132..190. A main width of 620 gives
        // 142.
        int targetSideRight = (int)(targetMain * SIDE_W_RATIO);
        targetSideRight = Math.max(SIDE_W_MIN, Math.min(targetSideRight, SIDE_W_MAX));

        rightW = rightOpen ? targetSideRight : 0;

        int fixedGaps = rightOpen ? gap : 0;
        int totalW = targetMain + rightW + fixedGaps;
        // On overflow the main panel shrinks first, but never below 380, so the total can still
        // exceed the usable width.
        if (totalW > usableW) {
            int overflow = totalW - usableW;
            targetMain = Math.max(380, targetMain - overflow);

        }

        // The side panel closes if the main panel would be narrower than 380. Because of the clamp
        // above this cannot trigger, so an opened panel stays open even when it overflows.
        if (targetMain < 380 && rightOpen) {
            rightOpen = false;
            rightW = 0;
        }

        mainW = targetMain;
        int maxH = Math.min(usableH, 640);
        int minH = 220;
        // Height is 75% of the usable height, kept within 220..640. A usableH of 500 gives 375.
        int idealH = Math.min(maxH, Math.max(minH, (int)(usableH * 0.75f)));
        mainH = Math.max(minH, Math.min(idealH, maxH));

        lastWinW = this.field_22789;
        lastWinH = this.field_22790;

        int fixed = rightOpen ? gap : 0;
        int total = mainW + (rightOpen ? rightW : 0) + fixed;
        // The main and side panels are centered together as one block, so opening the side panel
        // shifts the main panel left.
        mainX = (this.field_22789 - total) / 2;
        mainY = (this.field_22790 - mainH) / 2;

        if (rightOpen) {
            rightX = mainX + mainW + gap;
            rightY = mainY;
            rightH = mainH;
        }

        if (btnClose != null) btnClose.method_48229(field_22789 - 80, field_22790 - 28);

        if (btnRight != null) {
            // The 16x48 arrow is centered in the gap and vertically on the main panel. The arrow
            // points left while the panel is open to show that clicking collapses it.
            btnRight.method_48229(mainX + mainW + gap / 2 - 8, mainY + mainH / 2 - 24);

            if (rightOpen) {
                btnRight.setTextures(TelvaZaCommons.TEX_ARROW_L, TelvaZaCommons.TEX_ARROW_L_H, TelvaZaCommons.TEX_ARROW_L_P);
            } else {
                btnRight.setTextures(TelvaZaCommons.TEX_ARROW_R, TelvaZaCommons.TEX_ARROW_R_H, TelvaZaCommons.TEX_ARROW_R_P);
            }
        }

        positionSearchBar();

        // Scroll bounds depend on mainW and mainH, so they must be recomputed after those change.
        recomputeScrollBounds();

        if (rightOpen) {
            encounterPanel.updateScrollBounds(field_22793, rightH);
        }

        needsLayout = false;
    }

    private void positionSearchBar() {
        if (search == null || btnSearch == null || btnCompare == null || btnItems == null) return;

        // Uses its own 8px gap, shadowing the 18px panel gap field.
        final int leftPad = 12;
        final int rightPad = 12;
        final int gap = 8;
        final int y = mainY + 12;

        int fixedSimple = btnSearch.method_25368() + gap + btnCompare.method_25368() + gap + btnItems.method_25368();
        // The search field takes the remaining width, with a floor of 80. On a narrow panel the
        // buttons can then run past the right edge. The extra 3 * gap reserves slack beyond the
        // gaps already counted.
        int maxSearch = Math.max(80, mainW - leftPad - rightPad - fixedSimple - 3 * gap);
        int searchW = maxSearch;

        int x = mainX + leftPad;
        search.method_46421(x);
        search.method_46419(y);
        search.method_25358(searchW);
        search.method_53533(20);

        x += searchW + gap;
        btnSearch.method_48229(x, y);
        btnSearch.method_53533(20);

        x += btnSearch.method_25368() + gap;
        btnCompare.method_48229(x, y);
        btnCompare.field_22764 = true;
        btnCompare.field_22763  = true;

        x += btnCompare.method_25368() + gap;
        btnItems.method_48229(x, y);
        btnItems.field_22764 = true;
        btnItems.field_22763  = true;
    }

    private void doSearch() {
        // Input is not trimmed. Only an all-blank query is ignored.
        final String q = (search != null) ? search.method_1882() : "";
        if (q.isBlank()) return;

        // This query opens a thank-you screen instead of a detail lookup.
        if (TelvaZaCommons.equalsNorm(q, "tropimon")) {
            field_22787.method_1507(new TropimonThanksScreen(this));
            return;
        }

        field_22787.method_1507(new TelvaZaDetailScreen(q, this));
    }

    @Override
    public void method_25410(class_310 mc, int w, int h) {
        super.method_25410(mc, w, h);
        this.homePrunedOnce = false;
        needsLayout = true;
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    @Override public boolean method_25421() { return false; }

    /**
     * Intentionally empty: the panels paint their own textures, so the default background is
     * skipped.
     */
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {  }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {

        // The side panel gets clicks first. When it consumes one, its scroll bounds and model
        // widget are refreshed because the click may have changed its content.
        if (rightOpen && encounterPanel != null) {
            boolean handled = encounterPanel.mouseClicked(
                    mouseX, mouseY, button,
                    rightX, rightY, rightW, rightH
            );
            if (handled) {

                encounterPanel.updateScrollBounds(field_22793, rightH);
                encounterPanel.updateModelWidget(rightX, rightY, rightW, rightH);
                return true;
            }
        }

        // Chip rects are rebuilt every frame, so clicks hit the chips of the last rendered frame.
        // Addon sections can add rects here too; each rect label is opened as a detail query.
        for (var r : homeClickRects) {
            if (r.contains((int) mouseX, (int) mouseY)) {

                field_22787.method_1507(new TelvaZaDetailScreen(r.label, this));
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }


    private void renderEncounterPanelInHomeScreen(class_332 g, int mx, int my, float pt) {
        if (!rightOpen) return;

        final int TAB_H = 40;
        final int padding = 12;


        final int contentStartY = rightY + padding + TAB_H;


        final int cx1 = rightX + 6;
        final int cy1 = contentStartY;
        final int cx2 = rightX + rightW - 6;
        final int cy2 = rightY + rightH - 6;

        encounterPanel.updateModelWidget(rightX, rightY, rightW, rightH);

        encounterPanel.render(g, field_22793, rightX, rightY, rightW, rightH);

        // The model widget is clipped to the panel body below the tab header, so the 3D model
        // cannot draw over the header or outside the panel.
        g.method_44379(cx1, cy1, cx2, cy2);
        ModelWidget modelWidget = encounterPanel.getModelWidget();
        if (modelWidget != null) {
            // The model needs depth testing to render correctly.
            RenderSystem.enableDepthTest();
            modelWidget.method_25394(g, mx, my, pt);
        }
        g.method_44380();
    }

    @Override public boolean method_25401(double mouseX, double mouseY, double dx, double dy) {
        // Recomputes bounds first so that a changed store or addon set cannot leave scrollY past
        // the end.
        recomputeScrollBounds();
        // Horizontal wheel input is used when there is no vertical movement.
        double amount = (dy != 0 ? dy : dx);


        if (rightOpen) {
            boolean scrolled = encounterPanel.mouseScrolled(
                    mouseX, mouseY, amount,
                    rightX, rightY, rightW, rightH
            );
            if (scrolled) {

                encounterPanel.updateModelWidget(rightX, rightY, rightW, rightH);
                return true;
            }
        }


        final int TAB_H = 40;
        final int padding = 12;
        final int contentTop = mainY + TAB_H + 4;
        final int x1 = mainX + padding, y1 = contentTop;
        final int x2 = mainX + mainW - padding, y2 = mainY + mainH - padding;

        if (mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2) {
            // One wheel notch scrolls 18px. The result is clamped to 0..maxScroll.
            scrollY = (int)Math.max(0, Math.min(maxScroll, scrollY - amount * 18));
            return true;
        }

        return super.method_25401(mouseX, mouseY, dx, dy);
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {

        // Layout runs at the start of render so that size changes and toggles apply before
        // anything is drawn.
        if (needsLayout || this.field_22789 != lastWinW || this.field_22790 != lastWinH) layout();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);

        g.method_25290(TelvaZaCommons.TEX_MAIN, mainX, mainY, 0, 0, mainW, mainH, mainW, mainH);

        if (rightOpen) {
            g.method_25290(TelvaZaCommons.TEX_SIDE, rightX, rightY, 0, 0, rightW, rightH, rightW, rightH);
        }


        final int TAB_H = 40;
        final int sectionGap = 10;


        final int x = mainX + 12;
        final int sectionW = mainW - 24;


        final int labelPW = field_22793.method_1727(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label"));
        final int chipsMaxWBase = Math.max(32, sectionW - (12 + labelPW + 6 + 12));
        final int HOME_MAX_LINES = 2;

        // History and favorites are cut to two chip rows at the current width.
        List<String> favs = clampToLines(store.favoritesList(), chipsMaxWBase, HOME_MAX_LINES);
        List<String> hist = clampToLines(store.recentHistory(), chipsMaxWBase, HOME_MAX_LINES);

        // Pruning writes back to the store, dropping entries that did not fit in two rows. This
        // happens once per open or resize, and the removed entries are lost.
        if (!homePrunedOnce) {
            store.keepOnlyFavorites(favs);
            store.keepOnlyHistory(hist);
            homePrunedOnce = true;
        }

        // An empty list still reserves one row for its placeholder text. Each row is 22px plus 6px
        // padding top and bottom, with a 40px minimum: two rows give 56.
        int favLines = favs.isEmpty() ? 1 : chipLinesForIds(favs, chipsMaxWBase, field_22793);
        int histLines = hist.isEmpty() ? 1 : chipLinesForIds(hist, chipsMaxWBase, field_22793);
        int favH = Math.max(40, 6 + favLines * 22 + 6);
        int histH = Math.max(40, 6 + histLines * 22 + 6);

        final int contentTop = mainY + TAB_H + 4;
        final int x1 = this.mainX + 12, y1 = contentTop;
        final int x2 = this.mainX + this.mainW - 12, y2 = this.mainY + this.mainH - 12;
        // Scissor clipping keeps scrolled content inside the main panel body below its header.
        g.method_44379(x1, y1, x2, y2);

        // --- MAIN SECTION ---
        int yCursor = contentTop - scrollY;
        // Cleared before redrawing so stale rects from the previous frame or scroll position
        // cannot be clicked.
        homeClickRects.clear();

        final int yStartFav = yCursor;
        drawSection(g, TelvaZaCommons.tr("screen.telvaza.home.favorites"), x, yStartFav, sectionW, favH, () -> {
            int lineY = yStartFav + TAB_H + 8;
            if (favs.isEmpty()) {
                g.method_51439(field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.no_favorites")), x + 12, lineY, 0xC7CAD0, false);
            } else {
                int lx = x + 12;
                g.method_51439(field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label")), lx, lineY, 0xC7CAD0, false);
                int CHIPS_X = lx + labelPW + 6;
                int chipsMaxW = Math.max(32, sectionW - (CHIPS_X - x) - 12);
                drawChipsFromIds(g, favs, CHIPS_X, lineY - 4, chipsMaxW, homeClickRects);
            }
        });
        yCursor += TAB_H + favH + sectionGap;

        final int yStartHist = yCursor;
        drawSection(g, TelvaZaCommons.tr("screen.telvaza.home.recent"), x, yStartHist, sectionW, histH, () -> {
            int lineY = yStartHist + TAB_H + 8;
            if (hist.isEmpty()) {
                g.method_51439(field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.no_history")), x + 12, lineY, 0xC7CAD0, false);
            } else {
                int lx = x + 12;
                g.method_51439(field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label")), lx, lineY, 0xC7CAD0, false);
                int CHIPS_X = lx + labelPW + 6;
                int chipsMaxW = Math.max(32, sectionW - (CHIPS_X - x) - 12);
                drawChipsFromIds(g, hist, CHIPS_X, lineY - 4, chipsMaxW, homeClickRects);
            }
        });
        yCursor += TAB_H + histH + sectionGap;

        // --- CUSTOM ADDON SECTIONS ---
        for (AddonSection section : ADDON_SECTIONS) {
            // Addons get the scroll offset in addition to a y that already includes it.
            section.render(g, field_22793, x, yCursor, sectionW, scrollY, homeClickRects);

            // The height reported here must match what render draws and what recomputeScrollBounds
            // sums, or the following sections and the scroll range will drift.
            int sectionHeight = section.calculateHeight(field_22793, sectionW);
            yCursor += sectionHeight;
        }

        g.method_44380();


        // Drawn after the main scissor is released so the side panel is not clipped to the main
        // panel.
        if (rightOpen) {
            renderEncounterPanelInHomeScreen(g, mouseX, mouseY, partialTick);
        }

        RenderSystem.enableDepthTest();
        super.method_25394(g, mouseX, mouseY, partialTick);
    }

    private void drawSection(class_332 g, String title, int x, int y, int w, int h, Runnable body) {
        final int TAB_H = 40;
        g.method_25290(TelvaZaCommons.TEX_HEAD, x, y, 0, 0, w, TAB_H, w, TAB_H);
        g.method_51439(field_22793, class_2561.method_43470(title), x + 12, y + 12, 0xFFFFFF, false);
        g.method_25290(TelvaZaCommons.TEX_CARD, x, y + TAB_H, 0, 0, w, h, w, h);
        body.run();
    }

    // Keeps only the ids whose chips fit into maxLines rows of width maxW.
    private List<String> clampToLines(List<String> ids, int maxW, int maxLines) {
        if (ids == null || ids.isEmpty()) return ids;
        final int CHIP_HPAD = 8, GAP_X = 6;
        int x = 0;
        int lines = 1;
        var out = new java.util.ArrayList<String>();
        for (String id : ids) {
            String label = withGenderSuffix(id, store.niceName(id));
            int chipW = CHIP_HPAD + field_22793.method_1727(label) + CHIP_HPAD;
            // Counts GAP_X after the last chip too, matching drawChipsFromIds. Each row starts at
            // 0, so a chip wider than maxW still goes on its own row.
            if (x + chipW > maxW) { lines++; x = 0; }
            if (lines > maxLines) break;
            out.add(id);
            x += chipW + GAP_X;
        }
        return out;
    }


    /**
     * Wrapping rule must match drawChipsFromIds so the reserved section height equals the drawn
     * rows.
     */
    private int chipLinesForIds(List<String> ids, int maxW, class_327 font) {
        if (ids == null || ids.isEmpty()) return 1;
        final int CHIP_HPAD = 8, GAP_X = 6;

        int x = 0;
        int lines = 1;
        for (String id : ids) {
            String label = withGenderSuffix(id, store.niceName(id));
            int chipW = CHIP_HPAD + font.method_1727(label) + CHIP_HPAD;
            // A wrapped chip starts the new row, so x becomes its width rather than 0.
            if (x + chipW > maxW) { lines++; x = chipW; } else { x += chipW; }
            x += GAP_X;
        }
        return lines;
    }



    private void drawChipsFromIds(class_332 g, List<String> ids, int startX, int y, int maxW, List<TelvaZaCommons.Rect> clickSink) {
        if (ids == null || ids.isEmpty()) return;
        final int CHIP_HPAD = 8, CHIP_ROW_H = 22, GAP_X = 6;
        int x = startX, lineY = y, lineW = 0;

        final int fontH = field_22793.field_2000;
        for (String id : ids) {
            String label = withGenderSuffix(id, store.niceName(id));
            int chipW = CHIP_HPAD + field_22793.method_1727(label) + CHIP_HPAD;

            if (lineW + chipW > maxW) {
                lineY += CHIP_ROW_H;
                x = startX;
                lineW = 0;
            }

            TelvaZaCommons.blitChip(g, x, lineY, chipW);

            // Centers the text vertically in a 20px-tall chip. The 22px row step leaves a 2px gap
            // between rows.
            int textY = lineY + (20 - fontH) / 2;
            g.method_51439(field_22793, class_2561.method_43470(label), x + CHIP_HPAD, textY, 0xFFFFFF, false);

            if (clickSink != null) {
                clickSink.add(new TelvaZaCommons.Rect(x, lineY, chipW, 20, id));
            }

            x += chipW + GAP_X;
            lineW += chipW + GAP_X;
        }
    }


    private String withGenderSuffix(String id, String base) {

        class_2960 rl = class_2960.method_12829(id);
        String s = rl != null ? rl.method_12832() : id;
        if (s == null || s.isBlank()) return base;

        String male = class_2561.method_43471("screen.telvaza.gender.male_symbol").getString();
        String female = class_2561.method_43471("screen.telvaza.gender.female_symbol").getString();
        // Fall back to the symbols when the translation key resolves to blank.
        if (male == null || male.isBlank()) male = "♂";
        if (female == null || female.isBlank()) female = "♀";

        String sl = s.toLowerCase(Locale.ROOT);
        // Ids without a namespace are checked under the cobblemon namespace.
        String ns = rl != null ? rl.method_12836() : "cobblemon";

        if (sl.endsWith("_m") || sl.endsWith("-m") || sl.endsWith("_male") || sl.endsWith("-male") || s.endsWith("♂")) {
            // A non-breaking space keeps the symbol on the same line as the name.
            return base + "\u00A0" + male;
        }
        if (sl.endsWith("_f") || sl.endsWith("-f") || sl.endsWith("_female") || sl.endsWith("-female") || s.endsWith("♀")) {
            return base + "\u00A0" + female;
        }

        // A trailing m/f only counts as gender when both variants exist as species.
        char last = sl.charAt(sl.length() - 1);
        if (last == 'm' || last == 'f') {
            String root = s.substring(0, s.length() - 1);
            boolean hasBoth = speciesExists(ns + ":" + root + "m") && speciesExists(ns + ":" + root + "f");
            if (hasBoth) return base + "\u00A0" + (last == 'm' ? male : female);
        }
        return base;
    }

    private boolean speciesExists(String fullId) {
        class_2960 rl = class_2960.method_12829(fullId);
        if (rl == null) return false;
        var sSpecies = PokemonSpecies.INSTANCE.getByIdentifier(rl);
        if (sSpecies != null) return true;
        // Checked first against the Cobblemon registry, then against the mod's own index.
        return TropiIndex.INSTANCE.getSpecies(fullId).isPresent();
    }

    private void recomputeScrollBounds() {
        final int TAB_H = 40, sectionGap = 10, padding = 12;
        final int secW = this.mainW - padding * 2;

        final int labelPW = field_22793.method_1727(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label"));
        final int chipsMaxW = Math.max(32, secW - (12 + labelPW + 6 + 12));
        final int HOME_MAX_LINES = 2;

        List<String> favs = clampToLines(store.favoritesList(), chipsMaxW, HOME_MAX_LINES);
        List<String> hist = clampToLines(store.recentHistory(), chipsMaxW, HOME_MAX_LINES);

        int favLines = favs.isEmpty() ? 1 : chipLinesForIds(favs, chipsMaxW, field_22793);
        int histLines = hist.isEmpty() ? 1 : chipLinesForIds(hist, chipsMaxW, field_22793);
        int favH = Math.max(40, 6 + favLines * 22 + 6);
        int histH = Math.max(40, 6 + histLines * 22 + 6);

        int contentH = 0;


        contentH += TAB_H + favH + sectionGap;
        contentH += TAB_H + histH + sectionGap;


        for (AddonSection section : ADDON_SECTIONS) {
            contentH += section.calculateHeight(field_22793, secW);
        }


        // Must use the same constants and clamping as render; otherwise the scroll range and the
        // drawn content disagree. The +6 adds slack at the bottom.
        int visibleH = (this.mainH - TAB_H - padding) - 4;
        maxScroll = Math.max(0, contentH - visibleH + 6);
        scrollY = Math.min(scrollY, maxScroll);
    }

    @Override
    public boolean method_25404(int key, int scancode, int modifiers) {
        // 257 is Enter and 335 is keypad Enter in GLFW key codes. Either one searches, but only
        // while the field has focus.
        if (search != null && search.method_25370() && (key == 257 || key == 335)) {
            doSearch();
            return true;
        }
        return super.method_25404(key, scancode, modifiers);
    }


    @Override
    public void method_25432() {
        if (encounterPanel != null) {
            // Releases encounter panel resources when the screen closes.
            encounterPanel.cleanup();
        }
        super.method_25432();
    }


    public interface AddonSection {

        /**
         * y already has scrollOffset applied. The offset is passed for addons that need it. Rects
         * added to clickSink open a detail screen for their label when clicked.
         */
        void render(class_332 g, class_327 font, int x, int y, int w,
                    int scrollOffset, List<TelvaZaCommons.Rect> clickSink);

        int calculateHeight(class_327 font, int w);
    }
}
