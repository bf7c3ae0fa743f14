/*
 * Settings screen that edits the on-screen encounter counter overlay (position, opacity,
 * visibility of counters and of a total row), offers reset and share actions, and hosts a species
 * list with a graph. The constructor loads a ClientStore and copies the counter settings into
 * fields; each change writes them back through saveSettings, and most changes then call
 * TelvaZaClient.reloadClientStore. layout derives the panel rectangle from window size and scale,
 * positionButtons places widgets offset by scrollY, and the render method reruns layout whenever
 * the window size changes. The mouse handlers repeat the geometry of renderPositionPreview and
 * renderStatsSection, so row sizes must be changed in all of them together. Species added through
 * the search box go into addedPokemonList, and only checked ones are copied into graphData for
 * GraphRenderer.
 */
package com.telvaza.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.client.TelvaZaClient;
import com.telvaza.client.tracking.PokemonEncounterTracker;
import com.telvaza.search.FuzzySpeciesResolver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;

public class TelvaZaSettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Loaded once in the constructor; every settings and favorites read in this screen goes
     * through this instance.
     */
    private final TelvaZaCommons.ClientStore store;
    
    private class_4185 btnClose;
    private class_4185 btnClearFavorites;
    private class_4185 btnClearHistory;
    private class_4185 btnClearEncounters;
    private class_4185 btnShareTopPokemon;
    private class_4185 btnPositionMode;
    private class_4185 btnTransparencyDown;
    private class_4185 btnTransparencyUp;
    private class_4185 btnToggleCounters;
    private class_4185 btnToggleTotalEncounters;

    private class_342 searchBox;
    private class_4185 btnAddPokemon;
    private class_4185 btnDisplayMode;
    private class_4185 btnTimePeriod;
    private class_4185 btnExportGraph;
    
    /**
     * Holds the display mode, time period and selectedSpecies handed to GraphRenderer for drawing
     * and export; it is created fresh for each screen instance, so mode and period start from
     * GraphData's own initial values.
     */
    private GraphRenderer.GraphData graphData;
    /**
     * Species ids resolved from the search box, in insertion order and without duplicates because
     * both add paths check contains first; the list lives only in this screen instance.
     */
    private List<String> addedPokemonList;
    /**
     * Checked subset of addedPokemonList; only this set reaches the graph, through
     * updateGraphData.
     */
    private Set<String> selectedPokemon;
    /**
     * Set by a successful export; the popup is drawn while fewer than 3000 ms have passed since
     * exportPopupTime.
     */
    private boolean showExportPopup = false;
    private String exportPath = "";
    private long exportPopupTime = 0;

    /**
     * Panel rectangle computed by layout; drawing, scissor areas and hit tests are all offsets
     * from mainX and mainY.
     */
    private int mainX, mainY, mainW, mainH;
    private int pad;
    /**
     * scrollY stays within 0..maxScroll; positionButtons subtracts it from every widget y, and the
     * species list and graph follow because they are placed relative to the search box y.
     */
    private int scrollY = 0;
    private int maxScroll = 0;
    private int dragOffsetX = 0, dragOffsetY = 0;
    private boolean isDragging = false;
    private boolean positionEditMode = false;
    
    /**
     * Starting values are overwritten by loadSettings in the constructor.
     */
    private int counterX = 8, counterY = 8;
    private float counterOpacity = 0.85f;
    private boolean showCounters = true;
    private boolean showTotalEncounters = false;
    
    /**
     * Initial -1 never equals a real window size, so a size mismatch is seen until layout has run.
     */
    private int lastWinW = -1, lastWinH = -1;

    /**
     * Spacing used by positionButtons: 28 px between rows of one group (BUTTON_HEIGHT plus
     * BUTTON_GAP) and 32 px between groups.
     */
    private static final int SECTION_GAP = 12;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 8;

    /**
     * The store must be loaded before loadSettings reads from it.
     */
    public TelvaZaSettingsScreen(class_437 parent) {
        super(class_2561.method_43471("screen.telvaza.settings.title"));
        this.parent = parent;
        this.store = TelvaZaCommons.ClientStore.load();
        loadSettings();
        this.graphData = new GraphRenderer.GraphData();
        this.addedPokemonList = new ArrayList<>();
        this.selectedPokemon = new HashSet<>();
    }

    @Override
    protected void method_25426() {
        // layout runs first so the panel rectangle exists; on the first run its positionButtons
        // call returns early because the buttons are still null, which is why positionButtons is
        // called again at the end of this method.
        layout();

        // Placed 80 px from the right and 28 px from the bottom of the window rather than the
        // panel; layout moves it when the size changes.
        this.btnClose = class_4185.method_46430(class_5244.field_24334, b -> method_25419()).method_46434(this.field_22789 - 80, this.field_22790 - 28, 70, 20).method_46431();
        method_37063(btnClose);

        // Section widgets are created at 0,0 and moved into place by positionButtons.
        int btnW = 200;
        this.btnClearFavorites = class_4185.method_46430(class_2561.method_43471("screen.telvaza.settings.clear_favorites"), b -> {
            // Passing an empty list keeps no favorites, which empties them;
            // TelvaZaClient.reloadClientStore is called afterwards.
            store.keepOnlyFavorites(new ArrayList<>());
            TelvaZaClient.reloadClientStore();
            field_22787.field_1724.method_7353(class_2561.method_43471("screen.telvaza.settings.favorites_cleared"), false);
        }).method_46434(0, 0, btnW, 20).method_46431();
        method_37063(btnClearFavorites);

        this.btnClearHistory = class_4185.method_46430(class_2561.method_43471("screen.telvaza.settings.clear_history"), b -> {
            // Empties history the same way, but unlike the favorites button it does not call
            // reloadClientStore.
            store.keepOnlyHistory(new ArrayList<>());
            field_22787.field_1724.method_7353(class_2561.method_43471("screen.telvaza.settings.history_cleared"), false);
        }).method_46434(0, 0, btnW, 20).method_46431();
        method_37063(btnClearHistory);

        this.btnClearEncounters = class_4185.method_46430(class_2561.method_43471("screen.telvaza.settings.clear_encounters"), b -> {
            PokemonEncounterTracker.clearAllData();
            field_22787.field_1724.method_7353(class_2561.method_43471("screen.telvaza.settings.encounters_cleared"), false);
        }).method_46434(0, 0, btnW, 20).method_46431();
        method_37063(btnClearEncounters);

        this.btnShareTopPokemon = class_4185.method_46430(class_2561.method_43471("screen.telvaza.settings.share_top"), b -> shareTopPokemon()).method_46434(0, 0, btnW, 20).method_46431();
        method_37063(btnShareTopPokemon);

        // Created with an empty label; updateToggleCountersLabel sets the real one right after
        // registration and after every click.
        this.btnToggleCounters = class_4185.method_46430(class_2561.method_43470(""), b -> {
            showCounters = !showCounters;
            saveSettings();
            TelvaZaClient.reloadClientStore();
            updateToggleCountersLabel();
        }).method_46434(0, 0, btnW, 20).method_46431();
        method_37063(btnToggleCounters);
        updateToggleCountersLabel();

        this.btnToggleTotalEncounters = class_4185.method_46430(class_2561.method_43470(""), b -> {
            showTotalEncounters = !showTotalEncounters;
            saveSettings();
            TelvaZaClient.reloadClientStore();
            updateToggleTotalEncountersLabel();
        }).method_46434(0, 0, btnW, 20).method_46431();
        method_37063(btnToggleTotalEncounters);
        updateToggleTotalEncountersLabel();

        // Entering edit mode only flips the flag; leaving it saves the counter position and
        // reloads the client store.
        this.btnPositionMode = class_4185.method_46430(class_2561.method_43471("screen.telvaza.settings.edit_position"), b -> {
            positionEditMode = !positionEditMode;
            if (!positionEditMode) {
                saveSettings();
                TelvaZaClient.reloadClientStore();
            }
            updatePositionButtonLabel();
        }).method_46434(0, 0, btnW, 20).method_46431();
        method_37063(btnPositionMode);

        int smallBtn = 30;
        this.btnTransparencyDown = class_4185.method_46430(class_2561.method_43470("-"), b -> {
            // Opacity moves in 0.05 steps inside 0.1..1.0; from 0.12 a decrease gives max(0.1,
            // 0.07) = 0.1. Each step is saved immediately.
            counterOpacity = Math.max(0.1f, counterOpacity - 0.05f);
            saveSettings();
            TelvaZaClient.reloadClientStore();
        }).method_46434(0, 0, smallBtn, 20).method_46431();
        method_37063(btnTransparencyDown);

        this.btnTransparencyUp = class_4185.method_46430(class_2561.method_43470("+"), b -> {
            counterOpacity = Math.min(1.0f, counterOpacity + 0.05f);
            saveSettings();
            TelvaZaClient.reloadClientStore();
        }).method_46434(0, 0, smallBtn, 20).method_46431();
        method_37063(btnTransparencyUp);

        int statsW = 180;
        this.searchBox = new class_342(this.field_22793, 0, 0, statsW, 20, class_2561.method_43471("screen.telvaza.settings.search_pokemon"));
        this.searchBox.method_1880(64);
        method_37063(searchBox);

        // The trimmed query is resolved with FuzzySpeciesResolver; a null result or an id already
        // listed changes nothing and leaves the text in the box. A new id is added unchecked, so
        // it stays out of the graph until its row is clicked.
        this.btnAddPokemon = class_4185.method_46430(class_2561.method_43471("screen.telvaza.settings.add_pokemon"), b -> {
            String query = searchBox.method_1882().trim();
            if (!query.isEmpty()) {
                String resolved = FuzzySpeciesResolver.resolve(query);
                if (resolved != null && !addedPokemonList.contains(resolved)) {
                    addedPokemonList.add(resolved);
                    searchBox.method_1852("");
                    updateGraphData();
                }
            }
        }).method_46434(0, 0, 80, 20).method_46431();
        method_37063(btnAddPokemon);

        // Advances DisplayMode by ordinal, wrapping from the last value to the first, and relabels
        // the button with the new mode.
        this.btnDisplayMode = class_4185.method_46430(class_2561.method_43470(graphData.displayMode.getLabel()), b -> {
            GraphRenderer.DisplayMode[] modes = GraphRenderer.DisplayMode.values();
            int current = graphData.displayMode.ordinal();
            graphData.displayMode = modes[(current + 1) % modes.length];
            btnDisplayMode.method_25355(class_2561.method_43470(graphData.displayMode.getLabel()));
            updateGraphData();
        }).method_46434(0, 0, statsW, 20).method_46431();
        method_37063(btnDisplayMode);

        // Same wrap-around cycling for TimePeriod.
        this.btnTimePeriod = class_4185.method_46430(class_2561.method_43470(graphData.timePeriod.getLabel()), b -> {
            GraphRenderer.TimePeriod[] periods = GraphRenderer.TimePeriod.values();
            int current = graphData.timePeriod.ordinal();
            graphData.timePeriod = periods[(current + 1) % periods.length];
            btnTimePeriod.method_25355(class_2561.method_43470(graphData.timePeriod.getLabel()));
            updateGraphData();
        }).method_46434(0, 0, statsW, 20).method_46431();
        method_37063(btnTimePeriod);

        this.btnExportGraph = class_4185.method_46430(class_2561.method_43471("screen.telvaza.settings.export_graph"), b -> {
            // Exports at a fixed 800x600 whatever the on-screen graph size; a null path shows no
            // popup.
            String path = GraphRenderer.exportGraph(graphData, 800, 600);
            if (path != null) {
                exportPath = path;
                showExportPopup = true;
                exportPopupTime = System.currentTimeMillis();
            }
        }).method_46434(0, 0, statsW, 20).method_46431();
        method_37063(btnExportGraph);

        // All widgets now exist, so labels are set and everything is placed for the current scroll
        // offset.
        updatePositionButtonLabel();
        positionButtons();
    }

    /**
     * The null guard lets the helper run safely before method_25426 has created the button.
     */
    private void updateToggleCountersLabel() {
        if (btnToggleCounters == null) return;
        String key = showCounters ? "screen.telvaza.settings.hide_counters" : "screen.telvaza.settings.show_counters";
        btnToggleCounters.method_25355(class_2561.method_43471(key));
    }

    private void updateToggleTotalEncountersLabel() {
        if (btnToggleTotalEncounters == null) return;
        String key = showTotalEncounters ? "screen.telvaza.settings.hide_total_encounters" : "screen.telvaza.settings.show_total_encounters";
        btnToggleTotalEncounters.method_25355(class_2561.method_43471(key));
    }

    /**
     * Rebuilds selectedSpecies from selectedPokemon every time instead of patching it, so
     * deselections and removals reach the graph as well as additions.
     */
    private void updateGraphData() {
        graphData.selectedSpecies.clear();
        graphData.selectedSpecies.addAll(selectedPokemon);
    }

    private void layout() {
        // scale is the value from method_4495 rounded to an int and at least 1; it picks both the
        // padding and the width ratio.
        int scale = (int) Math.max(1, Math.round(field_22787.method_22683().method_4495()));
        // pad grows 2 px per scale step above 1: scale 1 gives 6, scale 3 gives 10.
        pad = Math.max(6, 6 + (scale - 1) * 2);

        int usableW = this.field_22789 - pad * 2;
        int usableH = this.field_22790 - pad * 2;

        // Higher scales take a smaller share of the usable width.
        float baseRatio;
        switch (scale) {
            case 1 -> baseRatio = 0.62f;
            case 2 -> baseRatio = 0.54f;
            case 3 -> baseRatio = 0.46f;
            default -> baseRatio = 0.42f;
        }

        // Example: 1920 wide at scale 2 gives pad 8, usableW 1904, 1904 * 0.54 = 1028, which the
        // next line clamps to 720; 854 wide at scale 2 gives 838 * 0.54 = 452.
        int targetMain = (int) (usableW * baseRatio);

        // mainW stays within 380..720 whatever the window width.
        targetMain = Math.max(380, Math.min(targetMain, 720));
        this.mainW = targetMain;
        
        // Height is 75% of usableH, capped at 640 and at usableH, but never below 220: usableH 464
        // gives 348, usableH 900 gives 640.
        int maxH = Math.min(usableH, 640);
        int minH = 220;
        int idealH = Math.min(maxH, Math.max(minH, (int) (usableH * 0.75f)));
        this.mainH = Math.max(minH, Math.min(idealH, maxH));

        this.mainX = (this.field_22789 - this.mainW) / 2;
        this.mainY = (this.field_22790 - this.mainH) / 2;

        // Recorded so the render method can detect a resize and call layout again.
        lastWinW = this.field_22789;
        lastWinH = this.field_22790;

        // Skipped while btnClose is still null, as on the first call from method_25426.
        if (this.btnClose != null) {
            this.btnClose.method_48229(this.field_22789 - 80, this.field_22790 - 28);
        }

        positionButtons();
        // Clamps scrollY, since a smaller mainH can lower maxScroll.
        recomputeScrollBounds();
    }

    private void positionButtons() {
        // Returns early until method_25426 has created the buttons; btnClearFavorites is the
        // marker checked for all of them.
        if (this.btnClearFavorites == null) return;

        int contentX = mainX + 40;
        int startY = mainY + 40;

        // Relative to mainY+40 the rows land at 0, 28, 56, then 88, 120, 148, 180, and the
        // transparency row at 208; each y has scrollY subtracted.
        btnClearFavorites.method_48229(contentX, startY - scrollY);
        startY += BUTTON_HEIGHT + BUTTON_GAP;
        btnClearHistory.method_48229(contentX, startY - scrollY);
        startY += BUTTON_HEIGHT + BUTTON_GAP;
        btnClearEncounters.method_48229(contentX, startY - scrollY);
        startY += BUTTON_HEIGHT + SECTION_GAP;
        btnShareTopPokemon.method_48229(contentX, startY - scrollY);
        startY += BUTTON_HEIGHT + SECTION_GAP;
        btnToggleCounters.method_48229(contentX, startY - scrollY);
        startY += BUTTON_HEIGHT + BUTTON_GAP;
        btnToggleTotalEncounters.method_48229(contentX, startY - scrollY);
        startY += BUTTON_HEIGHT + SECTION_GAP;
        btnPositionMode.method_48229(contentX, startY - scrollY);
        startY += BUTTON_HEIGHT + BUTTON_GAP;
        // The - and + buttons sit right of the translated transparency label, at label width plus
        // 8 and then 34 px further (a 30 px button and a 4 px gap); the render method places the
        // percent text with the same arithmetic.
        int labelW = field_22793.method_1727(TelvaZaCommons.tr("screen.telvaza.settings.transparency"));
        int transLabelX = contentX;
        btnTransparencyDown.method_48229(transLabelX + labelW + 8, startY - scrollY);
        btnTransparencyUp.method_48229(transLabelX + labelW + 8 + 30 + 4, startY - scrollY);
        // Doubling SECTION_GAP leaves 24 px before the statistics section, putting the search box
        // 252 px below mainY+40.
        startY += BUTTON_HEIGHT + SECTION_GAP * 2;

        if (searchBox != null) {
            searchBox.method_46421(contentX);
            searchBox.method_46419(startY - scrollY);
            btnAddPokemon.method_48229(contentX + searchBox.method_25368() + BUTTON_GAP, startY - scrollY);
            startY += BUTTON_HEIGHT + BUTTON_GAP;
            // 80 px is reserved for the species list, which renderStatsSection draws 70 px tall
            // starting 28 px below the search box; the display-mode button lands 108 px below the
            // search box.
            startY += 10 * 8;
            btnDisplayMode.method_48229(contentX, startY - scrollY);
            startY += BUTTON_HEIGHT + BUTTON_GAP;
            btnTimePeriod.method_48229(contentX, startY - scrollY);
            startY += BUTTON_HEIGHT + BUTTON_GAP;
            // 250 px is reserved for the graph, drawn 240 px tall at 162 px below the search box,
            // so the export button ends up 414 px below the search box.
            startY += 50 * 5;
            btnExportGraph.method_48229(contentX, startY - scrollY);
        }
    }

    private void updatePositionButtonLabel() {
        if (btnPositionMode == null) return;
        String key = positionEditMode ? "screen.telvaza.settings.save_position" : "screen.telvaza.settings.edit_position";
        btnPositionMode.method_25355(class_2561.method_43471(key));
    }

    /**
     * Picks the species with the most stored encounter records, counting every record without the
     * isEncounterRevealed filter used by the counters; on equal counts the first one met in the
     * map's iteration order wins because the comparison is strict.
     */
    private void shareTopPokemon() {
        var allData = PokemonEncounterTracker.getAllSpeciesData();
        String topId = null;
        int topCount = 0;

        for (var entry : allData.entrySet()) {
            int count = entry.getValue().encounters.size();
            if (count > topCount) {
                topCount = count;
                topId = entry.getKey();
            }
        }

        // topCount > 0 also covers an empty map, where topId stays null.
        if (topId != null && topCount > 0) {
            String name = TelvaZaCommons.translateSpeciesId(topId);
            String message = TelvaZaCommons.tr("screen.telvaza.settings.share_message", name, topCount);
            if (field_22787.field_1724 != null) {
                // Both branches act only when field_1724 is present; otherwise nothing is sent or
                // shown.
                field_22787.field_1724.field_3944.method_45729(message);
            }
        } else {
            if (field_22787.field_1724 != null) {
                field_22787.field_1724.method_7353(class_2561.method_43471("screen.telvaza.settings.no_encounters"), false);
            }
        }
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // Layout is redone here whenever the size differs from the one stored by the last layout
        // call.
        if (this.field_22789 != lastWinW || this.field_22790 != lastWinH) {
            layout();
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Texture size is passed as mainW x mainH too, so the whole image is stretched over the
        // panel.
        g.method_25290(TelvaZaCommons.TEX_MAIN_CLEAR, mainX, mainY, 0, 0, mainW, mainH, mainW, mainH);

        int titleX = mainX + 40;
        int titleY = mainY + 12;
        g.method_51439(this.field_22793, class_2561.method_43471("screen.telvaza.settings.title"), titleX, titleY, 0xFFFFFF, false);

        // contentTop is 27 px below mainY, under the title drawn at mainY+12; the same rectangle
        // serves as the scroll hit area in method_25401.
        int contentTop = mainY + 12 + 9 + 6;
        int clipX1 = mainX + 12;
        int clipY1 = contentTop;
        int clipX2 = mainX + mainW - 12;
        int clipY2 = mainY + mainH - 40;
        // Scissor clips the scrolled content to the panel interior; it is disabled after the
        // widgets render, and the close button, which lies outside it, is drawn again after that.
        g.method_44379(clipX1, clipY1, clipX2, clipY2);

        // The transparency row is where positionButtons put the opacity buttons.
        int y = btnTransparencyDown.method_46427();
        int labelX = mainX + 40;
        String transLabel = TelvaZaCommons.tr("screen.telvaza.settings.transparency");
        // (20 - field_2000) / 2 centres the text vertically in the 20 px button row.
        g.method_51439(this.field_22793, class_2561.method_43470(transLabel), labelX, y + (20 - this.field_22793.field_2000) / 2, 0xC7CAD0, false);
        // label width + 8 + 30 + 4 + 30 + 8 clears the - button, the gap, the + button and leaves
        // an 8 px margin.
        int percentX = labelX + field_22793.method_1727(transLabel) + 8 + 30 + 4 + 30 + 8;
        // Opacity 0.85 shows as 85%.
        String percent = String.format("%.0f%%", counterOpacity * 100);
        g.method_51439(this.field_22793, class_2561.method_43470(percent), percentX, y + (20 - this.field_22793.field_2000) / 2, 0xFFFFFF, false);

        // Draws every registered widget, the statistics widgets included, inside the panel
        // scissor.
        super.method_25394(g, mouseX, mouseY, partialTick);

        g.method_44380();
        btnClose.method_25394(g, mouseX, mouseY, partialTick);

        // Drawn after the scissor is removed so the preview can appear anywhere in the window.
        if (positionEditMode) {
            renderPositionPreview(g);
        }

        // Drawn after the widgets with its own scissor, whose top edge at mainY+30 is 3 px lower
        // than the panel scissor's.
        renderStatsSection(g, mouseX, mouseY);

        // Visibility is decided by elapsed time; showExportPopup only keeps the popup hidden until
        // the first export.
        if (showExportPopup && System.currentTimeMillis() - exportPopupTime < 3000) {
            renderExportPopup(g);
        }
    }

    private void renderStatsSection(class_332 g, int mouseX, int mouseY) {
        if (searchBox == null) return;

        // contentX is 45 px in, 5 px right of the buttons; method_25402 repeats these numbers (45,
        // 28 below the search box, 70 tall, 400 wide) for its hit test.
        int contentX = mainX + 45;
        // listY follows the search box, so the list scrolls with it.
        int listY = searchBox.method_46427() + BUTTON_HEIGHT + BUTTON_GAP;
        int listH = 10 * 7;
        int listW = 400;

        int clipX1 = mainX + 12;
        int clipY1 = mainY + 30;
        int clipX2 = mainX + mainW - 12;
        int clipY2 = mainY + mainH - 40;
        g.method_44379(clipX1, clipY1, clipX2, clipY2);

        g.method_25294(contentX, listY, contentX + listW, listY + listH, 0xFF2A2A2A);

        int itemY = listY + 4;
        int itemH = 18;
        // Rows are 18 px tall every 20 px from listY+4, so three fit inside the 70 px box (4 +
        // 3*20 = 64); further rows extend below it.
        for (int i = 0; i < addedPokemonList.size(); i++) {
            String speciesId = addedPokemonList.get(i);
            String name = TelvaZaCommons.translateSpeciesId(speciesId);
            boolean isSelected = selectedPokemon.contains(speciesId);

            int bgColor = isSelected ? 0xFF3A3A3A : 0xFF1A1A1A;
            g.method_25294(contentX + 4, itemY, contentX + listW - 4, itemY + itemH, bgColor);

            int checkX = contentX + 8;
            int checkY = itemY + (itemH - 10) / 2;
            int checkSize = 10;
            // A white 10 px square gets a green inset of 2 px when selected, or a black inset of 1
            // px otherwise, leaving a 1 px white border.
            g.method_25294(checkX, checkY, checkX + checkSize, checkY + checkSize, 0xFFFFFFFF);
            if (isSelected) {
                g.method_25294(checkX + 2, checkY + 2, checkX + checkSize - 2, checkY + checkSize - 2, 0xFF00FF00);
            } else {
                g.method_25294(checkX + 1, checkY + 1, checkX + checkSize - 1, checkY + checkSize - 1, 0xFF000000);
            }

            g.method_51439(this.field_22793, class_2561.method_43470(name), checkX + checkSize + 8, itemY + (itemH - this.field_22793.field_2000) / 2, 0xFFFFFFFF, false);

            String removeX = "×";
            int removeW = this.field_22793.method_1727(removeX);
            // The remove mark is right-aligned 12 px from the box edge; method_25402 uses the same
            // position and accepts clicks up to 4 px past the glyph width.
            int removeXPos = contentX + listW - removeW - 12;
            g.method_51439(this.field_22793, class_2561.method_43470(removeX), removeXPos, itemY + (itemH - this.field_22793.field_2000) / 2, 0xFFFF0000, false);

            itemY += itemH + 2;
        }

        // Message is centred both ways in the 400x70 box.
        if (addedPokemonList.isEmpty()) {
            String emptyText = TelvaZaCommons.tr("screen.telvaza.settings.no_pokemon_added");
            int emptyW = field_22793.method_1727(emptyText);
            g.method_51439(this.field_22793, class_2561.method_43470(emptyText), contentX + (listW - emptyW) / 2, listY + (listH - this.field_22793.field_2000) / 2, 0x888888, false);
        }

        // listY + 70 + 20 + 8 + 20 + 8 + 8 = listY + 134, leaving room for the display-mode and
        // time-period buttons that positionButtons puts between list and graph.
        int graphY = listY + listH + BUTTON_HEIGHT + BUTTON_GAP + BUTTON_HEIGHT + BUTTON_GAP + 8;
        int graphW = 400;
        int graphH = 240;
        g.method_25294(contentX, graphY, contentX + graphW, graphY + graphH, 0xFF1A1A1A);

        // A 4 px inset on every side gives the graph 392x232 inside the 400x240 backdrop.
        GraphRenderer.renderGraph(g, field_22793, graphData, contentX + 4, graphY + 4, graphW - 8, graphH - 8);

        g.method_44380();
    }

    /**
     * Draws the overlay at counterX/counterY in the order: total row if enabled, then favorites or
     * one demo row, each 20 px tall with 4 px gaps, and outlines them.
     */
    private void renderPositionPreview(class_332 g) {
        List<String> favorites = store.favoritesList();
        int previewY = counterY;
        int counterHeight = 20;
        int counterGap = 4;

        if (showTotalEncounters) {
            int totalEncounters = 0;
            var allData = PokemonEncounterTracker.getAllSpeciesData();
            for (var stats : allData.values()) {
                for (var record : stats.encounters) {
                    // Only records for which isEncounterRevealed returns true at the current time
                    // are counted.
                    if (PokemonEncounterTracker.isEncounterRevealed(record, System.currentTimeMillis())) {
                        totalEncounters++;
                    }
                }
            }
            String totalText = "Total : " + totalEncounters;
            int textWidth = field_22793.method_1727(totalText);
            int counterWidth = textWidth + 16;

            // Alpha is opacity scaled to at most 224 in the top byte: 0.85 * 224 = 190.4,
            // truncated to 190, over RGB 0xFFD700.
            int bgColor = ((int)(counterOpacity * 224) << 24) | 0xFFD700;
            g.method_25294(counterX, previewY, counterX + counterWidth, previewY + counterHeight, bgColor);
            g.method_51433(this.field_22793, totalText, counterX + 8, previewY + (counterHeight - this.field_22793.field_2000) / 2, 0xFFFFFFFF, false);
            previewY += counterHeight + counterGap;
        }

        // With no favorites a fixed demo row is drawn with its own alpha 0xCC instead of
        // counterOpacity, and only that row is outlined.
        if (favorites.isEmpty()) {
            String demoText = "Pikachu: 42";
            int textWidth = field_22793.method_1727(demoText);
            int counterWidth = textWidth + 16;

            g.method_25294(counterX, previewY, counterX + counterWidth, previewY + counterHeight, 0xCCFFD700);
            g.method_51433(this.field_22793, demoText, counterX + 8, previewY + (counterHeight - this.field_22793.field_2000) / 2, 0xFF000000, false);

            // Four 1 px lines placed 2 px outside the row form the outline.
            g.method_25294(counterX - 2, previewY - 2, counterX + counterWidth + 2, previewY - 1, 0xFF3498DB);
            g.method_25294(counterX - 2, previewY + counterHeight + 1, counterX + counterWidth + 2, previewY + counterHeight + 2, 0xFF3498DB);
            g.method_25294(counterX - 2, previewY - 2, counterX - 1, previewY + counterHeight + 2, 0xFF3498DB);
            g.method_25294(counterX + counterWidth + 1, previewY - 2, counterX + counterWidth + 2, previewY + counterHeight + 2, 0xFF3498DB);
        } else {
            for (String pokemonId : favorites) {
                String displayName = store.niceName(pokemonId);
                int encountered = 0;

                var allData = PokemonEncounterTracker.getAllSpeciesData();
                // Ids are lowercased with spaces and hyphens turned to underscores before lookup,
                // so "Mr Mime" becomes "mr_mime"; an id with no stats shows 0.
                var stats = allData.get(pokemonId.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'));
                if (stats != null) {
                    for (var record : stats.encounters) {
                        if (PokemonEncounterTracker.isEncounterRevealed(record, System.currentTimeMillis())) {
                            encountered++;
                        }
                    }
                }

                String text = displayName + ": " + encountered;
                int textWidth = field_22793.method_1727(text);
                int counterWidth = textWidth + 16;

                int bgColor = ((int)(counterOpacity * 224) << 24) | 0xFFD700;
                g.method_25294(counterX, previewY, counterX + counterWidth, previewY + counterHeight, bgColor);
                g.method_51433(this.field_22793, text, counterX + 8, previewY + (counterHeight - this.field_22793.field_2000) / 2, 0xFFFFFFFF, false);
                previewY += counterHeight + counterGap;
            }

            // A second pass recomputes every row width to find the widest, so the outline fits the
            // widest counter.
            int maxWidth = 0;
            int startY = counterY;
            if (showTotalEncounters) {
                int totalEncounters = 0;
                var allData = PokemonEncounterTracker.getAllSpeciesData();
                for (var stats : allData.values()) {
                    for (var record : stats.encounters) {
                        if (PokemonEncounterTracker.isEncounterRevealed(record, System.currentTimeMillis())) {
                            totalEncounters++;
                        }
                    }
                }
                String totalText = "Total : " + totalEncounters;
                int counterWidth = field_22793.method_1727(totalText) + 16;
                maxWidth = Math.max(maxWidth, counterWidth);
            }
            for (String pokemonId : favorites) {
                String displayName = store.niceName(pokemonId);
                int encountered = 0;
                var allData = PokemonEncounterTracker.getAllSpeciesData();
                var stats = allData.get(pokemonId.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'));
                if (stats != null) {
                    for (var record : stats.encounters) {
                        if (PokemonEncounterTracker.isEncounterRevealed(record, System.currentTimeMillis())) {
                            encountered++;
                        }
                    }
                }
                String text = displayName + ": " + encountered;
                int counterWidth = field_22793.method_1727(text) + 16;
                maxWidth = Math.max(maxWidth, counterWidth);
            }
            // Example: three favorites plus the total row is 4 rows, 4*20 + 3*4 = 92.
            int totalCounters = favorites.size() + (showTotalEncounters ? 1 : 0);
            int totalHeight = counterHeight * totalCounters + counterGap * (totalCounters - 1);

            int borderThickness = 2;
            // borderThickness is how far each 1 px line sits outside the block, not the line
            // width.
            g.method_25294(counterX - borderThickness, startY - borderThickness, counterX + maxWidth + borderThickness, startY - borderThickness + 1, 0xFF3498DB);
            g.method_25294(counterX - borderThickness, startY + totalHeight + borderThickness - 1, counterX + maxWidth + borderThickness, startY + totalHeight + borderThickness, 0xFF3498DB);
            g.method_25294(counterX - borderThickness, startY - borderThickness, counterX - borderThickness + 1, startY + totalHeight + borderThickness, 0xFF3498DB);
            g.method_25294(counterX + maxWidth + borderThickness - 1, startY - borderThickness, counterX + maxWidth + borderThickness, startY + totalHeight + borderThickness, 0xFF3498DB);
        }

        class_2561 hint = class_2561.method_43471("screen.telvaza.settings.drag_hint");
        // The hint is drawn 16 px above counterY.
        g.method_51439(this.field_22793, hint, counterX, counterY - 16, 0xFFD700, false);
    }

    private void renderExportPopup(class_332 g) {
        long elapsed = System.currentTimeMillis() - exportPopupTime;
        // Full opacity for 2500 ms, then a linear fade: at 2750 ms alpha is 0.5 and the top byte
        // 127; at 3000 ms it reaches 0.
        float alpha = elapsed < 2500 ? 1.0f : (3000 - elapsed) / 500.0f;
        int alphaInt = (int)(alpha * 255) << 24;
        
        class_2561 msg = class_2561.method_43469("screen.telvaza.settings.graph_exported", exportPath);
        int msgW = field_22793.method_27525(msg);
        int popupW = msgW + 20;
        int popupH = 40;
        // Centred horizontally, 100 px above the bottom edge, with 10 px of padding on each side
        // of the message.
        int popupX = (this.field_22789 - popupW) / 2;
        int popupY = this.field_22790 - 100;
        
        g.method_25294(popupX, popupY, popupX + popupW, popupY + popupH, alphaInt | 0x151515);
        g.method_25294(popupX, popupY, popupX + popupW, popupY + 2, alphaInt | 0x3498db);
        int textColor = alphaInt | 0xFFFFFF;
        g.method_51439(this.field_22793, msg, popupX + 10, popupY + (popupH - this.field_22793.field_2000) / 2, textColor, false);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // In edit mode a left click on a counter row starts a drag; the hit rows match
        // renderPositionPreview (below the total row when it is shown) but ignore the total row,
        // so that row cannot start a drag.
        if (positionEditMode && button == 0) {
            List<String> favorites = store.favoritesList();
            int previewY = counterY + (showTotalEncounters ? 20 + 4 : 0);

            if (favorites.isEmpty()) {
                String demoText = "Pikachu: 42";
                int textWidth = field_22793.method_1727(demoText);
                int counterWidth = textWidth + 16;
                int counterHeight = 20;

                if (mouseX >= counterX && mouseX < counterX + counterWidth &&
                    mouseY >= previewY && mouseY < previewY + counterHeight) {
                    isDragging = true;
                    // Offsets are measured from counterX and counterY, the block's corner, not
                    // from the clicked row, so dragging any row moves the whole block with the
                    // grab point kept under the cursor.
                    dragOffsetX = (int) (mouseX - counterX);
                    dragOffsetY = (int) (mouseY - counterY);
                    return true;
                }
            } else {
                int y = previewY;
                for (String pokemonId : favorites) {
                    String displayName = store.niceName(pokemonId);
                    int encountered = 0;

                    var allData = PokemonEncounterTracker.getAllSpeciesData();
                    var stats = allData.get(pokemonId.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'));
                    if (stats != null) {
                        for (var record : stats.encounters) {
                            if (PokemonEncounterTracker.isEncounterRevealed(record, System.currentTimeMillis())) {
                                encountered++;
                            }
                        }
                    }

                    // The row text is rebuilt exactly as when drawn so the hit width matches the
                    // drawn width.
                    String text = displayName + ": " + encountered;
                    int textWidth = field_22793.method_1727(text);
                    int counterWidth = textWidth + 16;
                    int counterHeight = 20;

                    if (mouseX >= counterX && mouseX < counterX + counterWidth &&
                        mouseY >= y && mouseY < y + counterHeight) {
                        isDragging = true;
                        dragOffsetX = (int) (mouseX - counterX);
                        dragOffsetY = (int) (mouseY - counterY);
                        return true;
                    }

                    y += counterHeight + 4;
                }
            }
        }

        if (searchBox != null && button == 0) {
            int contentX = mainX + 45;
            int listY = searchBox.method_46427() + BUTTON_HEIGHT + BUTTON_GAP;
            int listH = 10 * 7;
            int listW = 400;
            
            // Click handling for the species list, rows drawn below the box included; the geometry
            // must match renderStatsSection.
            if (mouseX >= contentX && mouseX < contentX + listW &&
                mouseY >= listY && mouseY < listY + Math.max(listH, 4 + addedPokemonList.size() * 20)) {
                // Row i spans listY+4+20i for 18 px; a click in a 2 px gap matches no row and
                // falls through to super.
                int itemY = listY + 4;
                int itemH = 18;
                for (int i = 0; i < addedPokemonList.size(); i++) {
                    String speciesId = addedPokemonList.get(i);
                    if (mouseY >= itemY && mouseY < itemY + itemH) {
                        String removeX = "×";
                        int removeW = field_22793.method_1727(removeX);
                        int removeXPos = contentX + listW - removeW - 12;
                        // The remove zone is checked first, so a click on × removes the row
                        // without toggling it, and the id leaves the selection too.
                        if (mouseX >= removeXPos && mouseX < removeXPos + removeW + 4) {
                            addedPokemonList.remove(i);
                            selectedPokemon.remove(speciesId);
                            updateGraphData();
                            return true;
                        }
                        // Any other click in the row toggles its checkbox and refreshes the graph
                        // selection.
                        if (selectedPokemon.contains(speciesId)) {
                            selectedPokemon.remove(speciesId);
                        } else {
                            selectedPokemon.add(speciesId);
                        }
                        updateGraphData();
                        return true;
                    }
                    itemY += itemH + 2;
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Moves only during a drag begun in method_25402; the new position is cursor minus grab
        // offset, clamped into the window, so a 92 px block in a 480 px window keeps counterY
        // within 0..388.
        if (positionEditMode && isDragging && button == 0) {
            int totalWidth = calculateNotificationWidth();
            int totalHeight = calculateNotificationHeight();
            // Math.max keeps the upper bound at 0 or more when the block is larger than the
            // window.
            int maxX = Math.max(0, this.field_22789 - totalWidth);
            int maxY = Math.max(0, this.field_22790 - totalHeight);

            counterX = TelvaZaCommons.clamp((int)mouseX - dragOffsetX, 0, maxX);
            counterY = TelvaZaCommons.clamp((int)mouseY - dragOffsetY, 0, maxY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Widest row width (text + 16) over the total row, if shown, and the favorites, or the demo
     * row when there are none; it mirrors the width arithmetic of renderPositionPreview.
     */
    private int calculateNotificationWidth() {
        List<String> favorites = store.favoritesList();
        int maxWidth = 0;
        if (showTotalEncounters) {
            int totalEncounters = 0;
            var allData = PokemonEncounterTracker.getAllSpeciesData();
            for (var stats : allData.values()) {
                for (var record : stats.encounters) {
                    if (PokemonEncounterTracker.isEncounterRevealed(record, System.currentTimeMillis())) {
                        totalEncounters++;
                    }
                }
            }
            String totalText = "Total : " + totalEncounters;
            int textWidth = field_22793.method_1727(totalText);
            int counterWidth = textWidth + 16;
            maxWidth = Math.max(maxWidth, counterWidth);
        }

        if (favorites.isEmpty()) {
            String demoText = "Pikachu: 42";
            int textWidth = field_22793.method_1727(demoText);
            maxWidth = Math.max(maxWidth, textWidth + 16);
            return maxWidth;
        }

        for (String pokemonId : favorites) {
            String displayName = store.niceName(pokemonId);
            int encountered = 0;

            var allData = PokemonEncounterTracker.getAllSpeciesData();
            var stats = allData.get(pokemonId.toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_'));
            if (stats != null) {
                for (var record : stats.encounters) {
                    if (PokemonEncounterTracker.isEncounterRevealed(record, System.currentTimeMillis())) {
                        encountered++;
                    }
                }
            }

            String text = displayName + ": " + encountered;
            int textWidth = field_22793.method_1727(text);
            int counterWidth = textWidth + 16;

            maxWidth = Math.max(maxWidth, counterWidth);
        }
        return maxWidth;
    }

    /**
     * Rows are the favorites, or one demo row when there are none, plus one for the total row; no
     * favorites with the total shown gives 2 rows, 2*20 + 4 = 44.
     */
    private int calculateNotificationHeight() {
        List<String> favorites = store.favoritesList();
        int counterHeight = 20;
        int counterGap = 4;
        int totalCounters = favorites.isEmpty() ? 1 : favorites.size();
        if (showTotalEncounters) {
            totalCounters += 1;
        }
        int totalHeight = counterHeight * totalCounters + counterGap * (totalCounters - 1);
        return totalHeight;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Ending a drag saves the new position at once, whichever button was released.
        if (positionEditMode && isDragging) {
            isDragging = false;
            saveSettings();
            TelvaZaClient.reloadClientStore();
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        recomputeScrollBounds();
        // The vertical amount is used unless it is 0, in which case horizontal scrolling drives
        // it.
        double delta = verticalAmount != 0 ? verticalAmount : horizontalAmount;
        int contentTop = mainY + 12 + 9 + 6;
        int clipX1 = mainX + 12;
        int clipY1 = contentTop;
        int clipX2 = mainX + mainW - 12;
        int clipY2 = mainY + mainH - 40;
        if (mouseX >= clipX1 && mouseX <= clipX2 && mouseY >= clipY1 && mouseY <= clipY2) {
            // Each unit moves 18 px and positive amounts reduce scrollY: from 40, a delta of 1
            // gives 22 and -1 gives 58, then clamped to 0..maxScroll.
            scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - delta * 18));
            // Widgets only follow the new offset once positionButtons runs.
            positionButtons();
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * contentH is a fixed total, 284 + 24 + 28 + 80 + 28 + 28 + 240 + 40 = 752; visibleH is mainH
     * minus 72, so mainH 348 gives 276 visible and maxScroll 476.
     */
    private void recomputeScrollBounds() {
        int contentH = 284;
        contentH += 24;
        contentH += BUTTON_HEIGHT + BUTTON_GAP;
        contentH += 10 * 8;
        contentH += BUTTON_HEIGHT + BUTTON_GAP;
        contentH += BUTTON_HEIGHT + BUTTON_GAP;
        contentH += 240;
        contentH += BUTTON_HEIGHT + 20;
        int visibleH = mainH - 60 - 12;
        maxScroll = Math.max(0, contentH - visibleH);
        scrollY = Math.min(scrollY, maxScroll);
    }

    /**
     * Copies persisted counter settings into the fields; the constructor calls it before any
     * widget exists.
     */
    private void loadSettings() {
        this.counterX = store.getCounterX();
        this.counterY = store.getCounterY();
        this.counterOpacity = store.getCounterOpacity();
        this.showCounters = store.getShowCounters();
        this.showTotalEncounters = store.getShowTotalEncounters();
    }
    
    /**
     * Writes all five settings back and calls store.save; callers then call
     * TelvaZaClient.reloadClientStore themselves.
     */
    private void saveSettings() {
        store.setCounterX(counterX);
        store.setCounterY(counterY);
        store.setCounterOpacity(counterOpacity);
        store.setShowCounters(showCounters);
        store.setShowTotalEncounters(showTotalEncounters);
        store.save();
    }
    
    public boolean isPositionEditMode() {
        return positionEditMode;
    }

    @Override
    public void method_25419() {
        // Leaving the screen ends edit mode, saves settings even if nothing changed, reloads the
        // store and shows parent through method_1507.
        if (positionEditMode) {
            positionEditMode = false;
        }
        saveSettings();
        TelvaZaClient.reloadClientStore();
        field_22787.method_1507(parent);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // With the search box focused, keyCode 257 or 335 runs the same add logic as btnAddPokemon
        // and consumes the key even when nothing was added.
        if (searchBox != null && searchBox.method_25370() && (keyCode == 257 || keyCode == 335)) {
            String query = searchBox.method_1882().trim();
            if (!query.isEmpty()) {
                String resolved = FuzzySpeciesResolver.resolve(query);
                if (resolved != null && !addedPokemonList.contains(resolved)) {
                    addedPokemonList.add(resolved);
                    searchBox.method_1852("");
                    updateGraphData();
                }
            }
            return true;
        }
        // keyCode 256 goes through method_25419, so settings are saved on that path too.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * Left empty, so this method draws nothing; the render method draws the panel texture itself.
     */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }
}
