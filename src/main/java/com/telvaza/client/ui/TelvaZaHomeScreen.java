/*
 * Builds a wiki home screen: a search row with autocomplete, favorite and recent chips drawn from
 * the client store, sections added by addons, and an encounter panel on the right. Panel sizes and
 * positions come from the GUI scale and the window size in layout(). Render runs layout() again
 * when the size changes or needsLayout is set. Each frame, render clears homeClickRects and
 * refills it with the chip rectangles it draws, and the next mouse click tests against that list.
 * recomputeScrollBounds repeats render's height math so that maxScroll matches what is drawn, and
 * both sum every registered addon section.
 */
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
 * Home screen of the wiki: a main panel of favorite and recent chips plus addon sections, and a
 * right-hand encounter panel. Layout is computed lazily and
 * redone whenever the window size changes or needsLayout is set.
 */
public class TelvaZaHomeScreen extends class_437 {

    private final class_437 parent;
    private TelvaZaCommons.ClientStore store;

    private class_342 search;
    private class_4185 btnSearch, btnClose, btnCompare, btnItems;

    /**
     * Rebuilt on every render with the chips drawn that frame (favorites, recents and any rects
     * addons add), so clicks always test against the latest frame's positions.
     */
    private final List<TelvaZaCommons.Rect> homeClickRects = new ArrayList<>();
    /**
     * Cleared on resize, so the store is trimmed to what fits at most once per resize, on the
     * first render after it.
     */
    private boolean homePrunedOnce = false;

    private int mainX, mainY, mainW, mainH;
    private int rightX, rightY, rightW, rightH;
    private int scrollY = 0, maxScroll = 0;

    private int pad;
    /**
     * Negative, so the side panel starts 12 px before the main panel ends and the two textures
     * overlap by 12 px.
     */
    private final int gap = -12;
    private final int sectionHeaderH = 24, sectionGap = 12;

    private int lastWinW = -1, lastWinH = -1;
    private boolean needsLayout = true;

    private com.telvaza.client.ui.EncounterStatsPanel encounterPanel;

    private TelvaZaCommons.AutoCompleteHelper autoComplete;
    private String lastQuery = "";

    private static final float SIDE_W_RATIO = 0.69f;
    /**
     * Min and max are equal, so the side panel is always 158 px wide whatever SIDE_W_RATIO gives.
     */
    private static final int SIDE_W_MIN = 158, SIDE_W_MAX = 158;
    private static final int SEARCH_Y_OFFSET_SCALE_1 = 32;
    private static final int SEARCH_Y_OFFSET_SCALE_2 = 28;
    private static final int SEARCH_Y_OFFSET_SCALE_3 = 16;
    private static final int SEARCH_Y_OFFSET_SCALE_4 = 28;

    private static final int CONTENT_TOP_OFFSET_SCALE_1 = 64;
    private static final int CONTENT_TOP_OFFSET_SCALE_2 = 60;
    private static final int CONTENT_TOP_OFFSET_SCALE_3 = 48;
    private static final int CONTENT_TOP_OFFSET_SCALE_4 = 60;

    /** Interface para secciones personalizadas de addons */
    public interface AddonSection {
        /**
         * Must return the same height the section takes in render: both render and
         * recomputeScrollBounds advance by this value, so a mismatch shifts later sections or
         * clips the end of the scroll range.
         */
        int calculateHeight(class_327 font, int width);
        /**
         * y already has scrollY applied. The offset is passed for addons that need it. Rects
         * added to clickRects open a detail screen for their label when clicked.
         */
        void render(class_332 gg, class_327 font, int x, int y, int w, int scrollY, List<TelvaZaCommons.Rect> clickRects);
    }

    /**
     * Static, so every registered section is shared by all home screen instances and persists
     * until clearAddonSections is called.
     */
    private static final List<AddonSection> ADDON_SECTIONS = new ArrayList<>();

    public static void registerAddonSection(AddonSection section) {
        ADDON_SECTIONS.add(section);
    }

    public static void clearAddonSections() {
        ADDON_SECTIONS.clear();
    }

    public TelvaZaHomeScreen() { this(null); }
    public TelvaZaHomeScreen(class_437 parent) {
        super(class_2561.method_43471("screen.telvaza.title"));
        this.parent = parent;
        // Loaded here and again in each layout(), so chips reflect favorites or history changed on
        // other screens.
        this.store = TelvaZaCommons.ClientStore.load();
        this.encounterPanel = new com.telvaza.client.ui.EncounterStatsPanel();
        this.autoComplete = new TelvaZaCommons.AutoCompleteHelper();
    }

    @Override
    protected void method_25426() {
        // Forces render to run layout() on its first frame even if the window size matches the
        // last one seen.
        needsLayout = true;
        this.search = new class_342(this.field_22793, 0, 0, 20, 20, class_2561.method_43471("screen.telvaza.search_placeholder"));
        this.search.method_1880(128);
        this.method_37063(this.search);
        // The 92 px width given here is replaced by 70 px when positionSearchBar places the
        // button.
        this.btnSearch = class_4185.method_46430(class_2561.method_43471("screen.telvaza.search"), b -> doSearch())
                .method_46434(0, 0, 92, 20).method_46431();
        this.method_37063(this.btnSearch);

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

        // Buttons are created at placeholder positions; layout() computes the panel rectangles
        // that positionSearchBar needs before the row can be placed.
        layout();
        positionSearchBar();
        // Gives the search field focus so typing starts a query and the key handler's autocomplete
        // branch is active at once.
        method_25395(search);
        search.method_25365(true);
    }

    private void layout() {
        this.store = TelvaZaCommons.ClientStore.load();
        // GUI scale rounded to an int and never below 1; it picks the padding, the width ratio and
        // the offsets.
        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        this.pad = Math.max(6, 6 + (scale - 1) * 2);
        int usableW = this.field_22789 - pad * 2, usableH = this.field_22790 - pad * 2;
        // Larger scales take a smaller share of the usable width. Example at scale 1 with width
        // 1000: pad 6, usableW 988, 988 × 0.62 = 612, inside the 380 to 720 range, so the main
        // panel is 612 px.
        float ratio = switch (scale) { case 1 -> 0.62f; case 2 -> 0.54f; case 3 -> 0.46f; default -> 0.42f; };
        int targetMain = (int) (usableW * ratio);
        targetMain = Math.max(380, Math.min(targetMain, 720));
        int targetSideRight = (int) (targetMain * SIDE_W_RATIO);
        // With the ratio, 612 × 0.69 = 422, which the equal bounds clamp to 158.
        targetSideRight = Math.max(SIDE_W_MIN, Math.min(targetSideRight, SIDE_W_MAX));
        this.rightW = targetSideRight;
        int totalW = targetMain + this.rightW + this.gap;
        // Shrinks the main panel when both panels do not fit, but never below 380 px, so on narrow
        // windows the total can still exceed usableW.
        if (totalW > usableW) {
            int overflow = totalW - usableW;
            targetMain = Math.max(380, targetMain - overflow);
        }
        this.mainW = targetMain;
        int maxH = Math.min(usableH, 640);
        int minH = 220;
        int idealH = Math.min(maxH, Math.max(minH, (int) (usableH * 0.75f)));
        // Height is 75% of usable height, capped at min(usableH, 640) and never below 220.
        // Example: height 600 gives usableH 588 and 441 × 0.75 rounding down to 441.
        this.mainH = Math.max(minH, Math.min(idealH, maxH));
        this.lastWinW = this.field_22789; this.lastWinH = this.field_22790;
        int total = this.mainW + this.rightW + this.gap;
        // Centres the pair of panels; in the width-1000 example total = 612 + 158 − 12 = 758, so
        // mainX = 121 and rightX = 121 + 612 − 12 = 721.
        this.mainX = (this.field_22789 - total) / 2;
        this.mainY = (this.field_22790 - this.mainH) / 2;
        this.rightX = this.mainX + this.mainW + this.gap;
        this.rightY = this.mainY;
        this.rightH = this.mainH;
        if (btnClose != null) btnClose.method_48229(field_22789 - 80, field_22790 - 28);
        positionSearchBar();
        // Runs after the panel sizes are set, since the scroll range depends on mainW and mainH.
        recomputeScrollBounds();
        // The encounter panel is refreshed on every layout and then given the new right-panel
        // height for its own scroll range.
        encounterPanel.refreshData();
        encounterPanel.updateScrollBounds(this.field_22793, this.rightH);
        needsLayout = false;
    }

    /**
     * Places the search field, a 70 px button and the compare and item buttons on one row inside
     * the main panel. The field gets the remaining width after a 25 px left pad, a 28 px right pad
     * and an 8 px gap before each button. Until all four widgets exist, this does nothing.
     */
    private void positionSearchBar() {
        if (search == null || btnSearch == null || btnCompare == null || btnItems == null) return;
        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        int yOffset = switch (scale) { case 1 -> SEARCH_Y_OFFSET_SCALE_1; case 2 -> SEARCH_Y_OFFSET_SCALE_2; case 3 -> SEARCH_Y_OFFSET_SCALE_3; default -> SEARCH_Y_OFFSET_SCALE_4; };
        int leftPad = 25, rightPad = 28, gap = 8, y = this.mainY + yOffset, btnW = 70;
        // Example with mainW 612 and the 120 and 80 px buttons: 612 − 25 − 28 − 70 − 8 − 120 − 8 −
        // 80 − 8 = 265 px for the field; never under 80 px.
        int searchW = Math.max(80, this.mainW - leftPad - rightPad - btnW - gap - btnCompare.method_25368() - gap - btnItems.method_25368() - gap);
        int x = this.mainX + leftPad;
        this.search.method_46421(x); this.search.method_46419(y); this.search.method_25358(searchW); this.search.method_53533(20);
        x += searchW + gap;
        this.btnSearch.method_48229(x, y); this.btnSearch.method_25358(btnW); this.btnSearch.method_53533(20);

        x += btnSearch.method_25368() + gap;
        btnCompare.method_48229(x, y);
        // Both flags are set to true on every placement.
        btnCompare.field_22764 = true;
        btnCompare.field_22763  = true;

        x += btnCompare.method_25368() + gap;
        btnItems.method_48229(x, y);
        btnItems.field_22764 = true;
        btnItems.field_22763  = true;
    }

    /**
     * A blank query does nothing. The query "tropimon", compared with TelvaZaCommons.equalsNorm,
     * opens the thanks screen. Any other query opens the detail screen with this screen as its
     * parent.
     */
    private void doSearch() {
        String v = this.search != null ? this.search.method_1882() : "";
        if (v.isBlank()) return;
        if (TelvaZaCommons.equalsNorm(v, "tropimon")) {
            this.field_22787.method_1507(new TropimonThanksScreen(this));
        } else {
            this.field_22787.method_1507(new TelvaZaDetailScreen(v, this));
        }
    }

    /**
     * Always returns false.
     */
    @Override public boolean method_25421() { return false; }

    /**
     * Empty, so nothing is drawn behind the screen by this hook; render draws the panel textures
     * itself.
     */
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void method_25410(class_310 mc, int w, int h) {
        super.method_25410(mc, w, h);
        // A resize can change how many chips fit in two lines, so pruning and layout are both
        // redone on the next frame.
        homePrunedOnce = false;
        needsLayout = true;
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Suggestions are tested first while the field is focused, so a click on the dropdown is
        // not taken by a chip or panel under it.
        if (button == 0 && this.search != null && this.search.method_25370() && autoComplete.hasSuggestions()) {
            int suggestX = this.search.method_46426();
            // 22 px below the field, the same offset render uses to draw the suggestion list, so
            // hit areas line up with what is shown.
            int suggestY = this.search.method_46427() + 22;
            int suggestW = this.search.method_25368();
            String clicked = autoComplete.clickSuggestion((int) mx, (int) my, suggestX, suggestY, suggestW);
            if (clicked != null) {
                // The clicked species id is translated to a display name before searching, so
                // doSearch opens the detail screen by name.
                this.search.method_1852(TelvaZaCommons.translateSpeciesId(clicked));
                autoComplete.clear();
                doSearch();
                return true;
            }
        }
        if (this.encounterPanel != null) {
            boolean handled = this.encounterPanel.mouseClicked(mx, my, button, this.rightX, this.rightY, this.rightW, this.rightH);
            if (handled) {
                // After the panel handles a click, its scroll bounds and model position are
                // refreshed, because the click may change its content.
                this.encounterPanel.updateScrollBounds(this.field_22793, this.rightH);
                this.encounterPanel.updateModelWidget(this.rightX, this.rightY, this.rightW, this.rightH);
                return true;
            }
        }
        // Chips are only clickable inside the clipped content area render draws them in, so a
        // chip scrolled out of view does not take clicks meant for the search bar.
        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        int contentTopOffset = switch (scale) { case 1 -> CONTENT_TOP_OFFSET_SCALE_1; case 2 -> CONTENT_TOP_OFFSET_SCALE_2; case 3 -> CONTENT_TOP_OFFSET_SCALE_3; default -> CONTENT_TOP_OFFSET_SCALE_4; };
        boolean inContent = mx >= mainX + 12 && mx <= mainX + mainW - 12 && my >= mainY + contentTopOffset && my <= mainY + mainH - 12;
        // The rects come from the last frame; each one carries the chip's id as its label, which
        // opens the detail screen.
        for (var r : homeClickRects) {
            if (inContent && r.contains((int) mx, (int) my)) {
                this.field_22787.method_1507(new TelvaZaDetailScreen(r.label, this));
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    private void renderEncounterPanel(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Content starts 52 px below the panel top (sectionGap 12 + 40), leaving room for the
        // panel's header.
        int contentStartY = this.rightY + sectionGap + 40;

        int cx1 = this.rightX + 6;
        int cy1 = contentStartY;
        int cx2 = this.rightX + this.rightW - 6;
        int cy2 = this.rightY + this.rightH - 6;

        // The model widget is repositioned before the panel draws, so it follows any scroll or
        // layout change made since the last frame.
        this.encounterPanel.updateModelWidget(this.rightX, this.rightY, this.rightW, this.rightH);
        this.encounterPanel.render(gg, this.field_22793, this.rightX, this.rightY, this.rightW, this.rightH);

        // Only the model is clipped; the panel's own rendering above runs without a scissor.
        gg.method_44379(cx1, cy1, cx2, cy2);

        ModelWidget modelWidget = this.encounterPanel.getModelWidget();
        if (modelWidget != null) {
            // Depth testing is enabled before drawing the 3D model.
            RenderSystem.enableDepthTest();
            modelWidget.method_25394(gg, mouseX, mouseY, partialTick);
        }

        gg.method_44380();
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Bounds are recomputed first so scrolling respects changes in content since the last
        // layout.
        recomputeScrollBounds();
        // Falls back to the horizontal amount when there is no vertical motion, so sideways
        // scrolling also moves the lists.
        double delta = verticalAmount != 0 ? verticalAmount : horizontalAmount;
        // The encounter panel gets the event first; the main list only scrolls if the panel did
        // not take it.
        boolean scrolled = encounterPanel.mouseScrolled(mouseX, mouseY, delta, rightX, rightY, rightW, rightH);
        if (scrolled) {
            encounterPanel.updateModelWidget(rightX, rightY, rightW, rightH);
            return true;
        }
        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        int contentTopOffset = switch (scale) { case 1 -> CONTENT_TOP_OFFSET_SCALE_1; case 2 -> CONTENT_TOP_OFFSET_SCALE_2; case 3 -> CONTENT_TOP_OFFSET_SCALE_3; default -> CONTENT_TOP_OFFSET_SCALE_4; };
        int contentTop = mainY + contentTopOffset, clipX1 = mainX + 12, clipY1 = contentTop, clipX2 = mainX + mainW - 12, clipY2 = mainY + mainH - 12;
        if (mouseX >= clipX1 && mouseX <= clipX2 && mouseY >= clipY1 && mouseY <= clipY2) {
            // 18 px per wheel step, clamped to 0..maxScroll. Example: scrollY 30 with delta −1
            // gives 30 + 18 = 48, lowered to maxScroll if that is smaller.
            scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - delta * 18));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Also catches size changes that arrive without a resize call, since lastWinW and lastWinH
        // are only set in layout().
        if (this.needsLayout || this.field_22789 != lastWinW || this.field_22790 != lastWinH) layout();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        gg.method_25290(TelvaZaCommons.TEX_MAIN_HOME, mainX, mainY, 0f, 0f, mainW, mainH, mainW, mainH);
        gg.method_25290(TelvaZaCommons.TEX_SIDE, rightX, rightY, 0f, 0f, rightW, rightH, rightW, rightH);

        int sectionX = mainX + 22, sectionW = mainW - 52;
        final int labelPW = this.field_22793.method_1727(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label"));
        // Width left for chips after the 12 px inset, the label, a 6 px gap and a 12 px right
        // margin; at least 32 px.
        final int chipsMaxWBase = Math.max(32, sectionW - (12 + labelPW + 6 + 12));
        final int HOME_MAX_LINES = 2;

        // Each list keeps only the ids whose chips fit in two lines at this width.
        List<String> favs = clampToLines(store.favoritesList(), chipsMaxWBase, HOME_MAX_LINES);
        List<String> hist = clampToLines(store.recentHistory(), chipsMaxWBase, HOME_MAX_LINES);

        if (!homePrunedOnce) {
            // The trimmed lists are written back to the store once, so entries that cannot be
            // shown on this screen are dropped.
            store.keepOnlyFavorites(favs);
            store.keepOnlyHistory(hist);
            homePrunedOnce = true;
        }

        int favLines  = favs.isEmpty() ? 1 : chipLinesForIds(favs, chipsMaxWBase, this.field_22793);
        int histLines = hist.isEmpty() ? 1 : chipLinesForIds(hist,  chipsMaxWBase, this.field_22793);

        // Height is 16 px of padding plus 22 px per chip line, at least 40. One line gives 38,
        // raised to 40; two lines give 60.
        final int favH  = Math.max(40, 8 + favLines  * 22 + 8);
        final int histH = Math.max(40, 8 + histLines * 22 + 8);

        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        int contentTopOffset = switch (scale) { case 1 -> CONTENT_TOP_OFFSET_SCALE_1; case 2 -> CONTENT_TOP_OFFSET_SCALE_2; case 3 -> CONTENT_TOP_OFFSET_SCALE_3; default -> CONTENT_TOP_OFFSET_SCALE_4; };
        // Content starts below the search row (offset by scale) and is inset 12 px on the left,
        // right and bottom; the click and scroll handlers use the same rectangle.
        int contentTop = mainY + contentTopOffset, clipX1 = mainX + 12, clipY1 = contentTop, clipX2 = mainX + mainW - 12, clipY2 = mainY + mainH - 12;

        gg.method_44379(clipX1, clipY1, clipX2, clipY2);

        // Content moves up by scrollY; anything above contentTop is hidden by the scissor.
        int yCursor = contentTop - scrollY;
        homeClickRects.clear();

        final int yStartFav = yCursor;
        drawSectionSimple(gg, TelvaZaCommons.tr("screen.telvaza.home.favorites"), sectionX, yStartFav, sectionW, favH, () -> {
            int lineY = yStartFav + sectionHeaderH + 8;
            if (favs.isEmpty()) {
                gg.method_51439(this.field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.no_favorites")), sectionX + 12, lineY, 0xC7CAD0, false);
            } else {
                int labelX = sectionX + 12;
                gg.method_51439(this.field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label")), labelX, lineY, 0xC7CAD0, false);
                int chipsX = labelX + labelPW + 6;
                int chipsMaxW = Math.max(32, sectionW - (chipsX - sectionX) - 12);
                // Chips start 4 px above the label baseline so the 20 px chip lines up with the
                // text.
                drawChipsFromIds(gg, favs, chipsX, lineY - 4, chipsMaxW, homeClickRects);
            }
        });
        // The next section starts after this header, body and gap; recomputeScrollBounds adds the
        // same terms.
        yCursor += sectionHeaderH + favH + sectionGap;

        final int yStartHist = yCursor;
        drawSectionSimple(gg, TelvaZaCommons.tr("screen.telvaza.home.recent"), sectionX, yStartHist, sectionW, histH, () -> {
            int lineY = yStartHist + sectionHeaderH + 8;
            if (hist.isEmpty()) {
                gg.method_51439(this.field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.no_history")), sectionX + 12, lineY, 0xC7CAD0, false);
            } else {
                int labelX = sectionX + 12;
                gg.method_51439(this.field_22793, class_2561.method_43470(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label")), labelX, lineY, 0xC7CAD0, false);
                int chipsX = labelX + labelPW + 6;
                int chipsMaxW = Math.max(32, sectionW - (chipsX - sectionX) - 12);
                drawChipsFromIds(gg, hist, chipsX, lineY - 4, chipsMaxW, homeClickRects);
            }
        });
        yCursor += sectionHeaderH + histH + sectionGap;

        // Each addon section gets the running y (already scrolled) and adds its own height; this
        // order matches recomputeScrollBounds.
        for (AddonSection section : ADDON_SECTIONS) {
            section.render(gg, this.field_22793, sectionX, yCursor, sectionW, scrollY, homeClickRects);
            int sectionHeight = section.calculateHeight(this.field_22793, sectionW);
            yCursor += sectionHeight;
        }

        gg.method_44380();
        // Drawn after the scissor is released, so the side panel is not clipped by the main
        // content area.
        renderEncounterPanel(gg, mouseX, mouseY, partialTick);

        // Render autocomplete suggestions below search bar
        if (this.search != null && this.search.method_25370()) {
            String query = this.search.method_1882();
            // Recomputed only when the query changes, so frames keep the arrow-key selection.
            if (!query.equals(lastQuery)) autoComplete.updateSuggestions(lastQuery = query);
            if (autoComplete.hasSuggestions()) {
                int suggestX = this.search.method_46426();
                int suggestY = this.search.method_46427() + 22;
                int suggestW = this.search.method_25368();
                autoComplete.renderSuggestions(gg, this.field_22793, suggestX, suggestY, suggestW, mouseX, mouseY);
            }
        }

        RenderSystem.enableDepthTest();
        // Called last, so the buttons and search field are drawn above the panels, and the
        // suggestion list drawn before them.
        super.method_25394(gg, mouseX, mouseY, partialTick);
    }

    private void drawSectionSimple(class_332 gg, String title, int x, int y, int w, int h, Runnable body) {
        // A 24 px translucent header with the title, then a lighter body of height h; body draws
        // inside it.
        gg.method_25294(x, y, x + w, y + sectionHeaderH, 0xAA000000);
        gg.method_51439(this.field_22793, class_2561.method_43470(title), x + 4, y + 6, 0xFFFFFF, false);
        int contentY = y + sectionHeaderH;
        gg.method_25294(x, contentY, x + w, contentY + h, 0x55000000);
        body.run();
    }

    private List<String> clampToLines(List<String> ids, int maxW, int maxLines) {
        // Returns the given list itself when it is null or empty, not a copy.
        if (ids == null || ids.isEmpty()) return ids;
        int x = 0, lines = 1;
        ArrayList<String> out = new ArrayList<>();
        for (String id : ids) {
            String label = withGenderSuffix(id, store.niceName(id));
            int chipW = 8 + this.field_22793.method_1727(label) + 8;
            if (x + chipW > maxW) { lines++; x = 0; }
            // Stops at the first chip that would open a third line, so later, shorter chips are
            // not kept even if they would fit.
            if (lines > maxLines) break;
            out.add(id);
            x += chipW + 6;
        }
        return out;
    }

    private int chipLinesForIds(List<String> ids, int maxW, class_327 f) {
        if (ids == null || ids.isEmpty()) return 1;
        int x = 0, lines = 1;
        for (String id : ids) {
            String label = withGenderSuffix(id, store.niceName(id));
            int chipW = 8 + f.method_1727(label) + 8;
            // On a wrap the new line starts at the chip's own width, and 6 px spacing is then
            // added as in the other branch.
            if (x + chipW > maxW) { lines++; x = chipW; }
            else x += chipW;
            x += 6;
        }
        return lines;
    }

    private void drawChipsFromIds(class_332 gg, List<String> ids, int startX, int y, int maxW, List<TelvaZaCommons.Rect> clickSink) {
        if (ids == null || ids.isEmpty()) return;
        int x = startX, lineW = 0, fontH = 9;
        for (String id : ids) {
            String label = withGenderSuffix(id, store.niceName(id));
            int chipW = 8 + this.field_22793.method_1727(label) + 8;
            // Wraps on the width used in the current line, not on the absolute x, so startX does
            // not reduce the space; each new line is 22 px lower.
            if (lineW + chipW > maxW) { y += 22; x = startX; lineW = 0; }
            TelvaZaCommons.blitChip(gg, x, y, chipW);
            // Centres the 9 px font in the 20 px chip: (20 − 9) / 2 = 5 px down.
            int textY = y + (20 - fontH) / 2;
            gg.method_51439(this.field_22793, class_2561.method_43470(label), x + 8, textY, 0xFFFFFF, false);
            // The rect stores the raw id, not the shown label, so clicking opens the detail screen
            // with the id.
            if (clickSink != null) clickSink.add(new TelvaZaCommons.Rect(x, y, chipW, 20, id));
            x += chipW + 6; lineW += chipW + 6;
        }
    }

    private String withGenderSuffix(String id, String base) {
        // If the id does not parse as a resource location, the whole string is treated as the path
        // and the namespace defaults to "cobblemon".
        class_2960 rl = class_2960.method_12829(id);
        String path = (rl != null) ? rl.method_12832() : id;
        if (path == null || path.isBlank()) return base;
        String male   = class_2561.method_43471("screen.telvaza.gender.male_symbol").getString();
        String female = class_2561.method_43471("screen.telvaza.gender.female_symbol").getString();
        // Falls back to the plain symbols when the translation keys give blank text.
        if (male == null || male.isBlank())     male = "♂";
        if (female == null || female.isBlank())  female = "♀";
        String p = path.toLowerCase(Locale.ROOT), ns = rl != null ? rl.method_12836() : "cobblemon";
        // Explicit suffixes are matched on the lower-cased path. A match adds the symbol after a
        // no-break space.
        if (p.endsWith("_m") || p.endsWith("-m") || p.endsWith("_male") || p.endsWith("-male") || path.endsWith("♂"))
            return base + "\u00A0" + male;
        if (p.endsWith("_f") || p.endsWith("-f") || p.endsWith("_female") || p.endsWith("-female") || path.endsWith("♀"))
            return base + "\u00A0" + female;
        char last = p.charAt(p.length()-1);
        // A bare trailing m or f only counts when both variants exist. Example: for
        // "cobblemon:nidoranf" the root "nidoran" is tested as "cobblemon:nidoranm" and
        // "cobblemon:nidoranf".
        if (last=='m' || last=='f') {
            String root = path.substring(0, path.length()-1);
            boolean hasBoth = speciesExists(ns+":"+root+"m") && speciesExists(ns+":"+root+"f");
            if (hasBoth) return base + "\u00A0" + (last=='m' ? male : female);
        }
        return base;
    }

    private boolean speciesExists(String fullId) {
        class_2960 rl = class_2960.method_12829(fullId);
        if (rl == null) return false;
        // An id counts if either the Cobblemon species registry or the TropiIndex knows it.
        return PokemonSpecies.getByIdentifier(rl) != null || TropiIndex.INSTANCE.getSpecies(fullId).isPresent();
    }

    private void recomputeScrollBounds() {
        // The same section width (mainW - 52) as when drawing, so the clamped lists match the
        // rendered ones.
        int sectionW = mainW - 52, labelPW = this.field_22793.method_1727(TelvaZaCommons.tr("screen.telvaza.home.pokemon_label")),
                chipsMaxW = Math.max(32, sectionW - (12 + labelPW + 6 + 12));
        final int HOME_MAX_LINES = 2;
        List<String> favs = clampToLines(store.favoritesList(), chipsMaxW, HOME_MAX_LINES),
                hist = clampToLines(store.recentHistory(), chipsMaxW, HOME_MAX_LINES);
        int favLines = favs.isEmpty() ? 1 : chipLinesForIds(favs, chipsMaxW, this.field_22793),
                histLines = hist.isEmpty() ? 1 : chipLinesForIds(hist,  chipsMaxW, this.field_22793);
        int favH = Math.max(40, 8 + favLines*22+8), histH = Math.max(40, 8 + histLines*22+8);
        // Sums the same headers, bodies and gaps that render advances through for the two built-in
        // sections.
        int contentH = sectionHeaderH + favH + sectionGap + sectionHeaderH + histH + sectionGap;

        for (AddonSection section : ADDON_SECTIONS) {
            contentH += section.calculateHeight(this.field_22793, sectionW);
        }

        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        int contentTopOffset = switch (scale) { case 1 -> CONTENT_TOP_OFFSET_SCALE_1; case 2 -> CONTENT_TOP_OFFSET_SCALE_2; case 3 -> CONTENT_TOP_OFFSET_SCALE_3; default -> CONTENT_TOP_OFFSET_SCALE_4; };
        int visibleH = mainH - contentTopOffset - 12;
        // Example: mainH 441 at scale 1 leaves 441 − 64 − 12 = 365 px visible; with single-line
        // sections contentH is 152, so maxScroll is max(0, 152 − 365 + 12) = 0.
        maxScroll = Math.max(0, contentH - visibleH + 12);
        // Clamps an old scroll position when content shrinks or the panel grows.
        scrollY = Math.min(scrollY, maxScroll);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (this.search != null && this.search.method_25370()) {
            // Arrow keys, Enter and Escape are only taken over while a suggestion list is shown.
            if (autoComplete.hasSuggestions()) {
                // GLFW key codes: 264 is Down and 265 is Up; 257 and 335 are Enter and keypad
                // Enter; 256 is Escape.
                if (keyCode == 264) {
                    autoComplete.selectNext();
                    return true;
                }
                if (keyCode == 265) {
                    autoComplete.selectPrevious();
                    return true;
                }
                if (keyCode == 257 || keyCode == 335) {
                    String selected = autoComplete.getSelectedSuggestion();
                    // With no selected suggestion Enter falls through and searches the typed text
                    // as it stands.
                    if (selected != null) {
                        this.search.method_1852(TelvaZaCommons.translateSpeciesId(selected));
                        autoComplete.clear();
                        doSearch();
                        return true;
                    }
                }
                // Escape closes the suggestion list and is consumed, so it does not close the
                // screen at the same time.
                if (keyCode == 256) {
                    if (autoComplete.hasSuggestions()) {
                        autoComplete.clear();
                        return true;
                    } else {
                        this.search.method_25365(false);
                        return true;
                    }
                }
            }
            // Without suggestions, Enter searches the typed text; other keys go to the default
            // handling, which includes the focused field.
            if (keyCode == 257 || keyCode == 335) {
                doSearch();
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Returns to the screen that opened this one, or to the null parent given by the no-argument
     * constructor.
     */
    @Override public void method_25419() { this.field_22787.method_1507(parent); }

    @Override
    public void method_25432() {
        if (encounterPanel != null) {
            // The encounter panel is cleaned up before the default teardown runs.
            encounterPanel.cleanup();
        }
        super.method_25432();
    }
}
