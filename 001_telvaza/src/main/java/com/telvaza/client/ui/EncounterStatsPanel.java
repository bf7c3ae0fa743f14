package com.telvaza.client.ui;

import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.telvaza.client.tracking.PokemonEncounterTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class EncounterStatsPanel {
    public enum TimePeriod {
        /**
         * Each constant is computed in int first and then widened by 1000L. For example, YEAR is
         * 31,536,000 * 1000 = 31,536,000,000 ms, and its int part does not overflow.
         */
        DAY(24 * 60 * 60 * 1000L),
        WEEK(7 * 24 * 60 * 60 * 1000L),
        /**
         * MONTH is a fixed 30 days, not a calendar month.
         */
        MONTH(30 * 24 * 60 * 60 * 1000L),
        YEAR(365 * 24 * 60 * 60 * 1000L);
        
        public final long milliseconds;
        TimePeriod(long ms) { this.milliseconds = ms; }
    }
    
    public static class EncounterEntry {
        public final String speciesId;
        public final int count;
        public final int shinyCount;
        public final boolean isLegendary;
        
        public EncounterEntry(String speciesId, int count, int shinyCount, boolean isLegendary) {
            this.speciesId = speciesId;
            this.count = count;
            this.shinyCount = shinyCount;
            this.isLegendary = isLegendary;
        }
    }

    private static final float SIDE_TEXT_SCALE = 0.94f;
    private static final int SIDE_INSET_X = 10;
    private static final int SIDE_INSET_Y = 12;
    private static final int SIDE_CLIP_PAD = 6;
    private static final float MODEL_SCALE = 3.2f;
    private static final float MODEL_ROT_Y = 30.0f;
    private static final double MODEL_OFFSET_Y = -28.0;
    private static final boolean MODEL_PLAY_CRY = false;
    private static final int MODEL_HEIGHT = 90;
    private static final int BUTTON_SIZE = 18;
    private static final int BUTTON_GAP = 4;
    private static final int HEADER_HEIGHT = 52;

    // top pokemon cache
    private ModelWidget topModelWidget;
    private RenderablePokemon topModelPokemon;
    private String topSpeciesId;
    private int topCount;
    private int topShinyCount;
    private boolean topIsLegendary;
    private boolean topHasShiny;
    private List<EncounterEntry> entries;

    private int scrollY = 0;
    private int maxScroll = 0;
    
    /**
     * These hold the geometry the widget was last built with. A value of -1 means not built yet,
     * and any difference forces a rebuild.
     */
    private int lastModelX = -1;
    private int lastModelY = -1;
    private int lastModelW = -1;
    private int lastModelH = -1;

    private TimePeriod currentPeriod = TimePeriod.DAY;
    /**
     * In highlight mode only shiny or legendary encounters are counted, and the top model may show
     * the shiny aspect.
     */
    private boolean highlightMode = false; // false = tous, true = shiny+léga
    private int totalEncounters = 0;

    public EncounterStatsPanel() {
        this.entries = new ArrayList<>();
    }

    /**
     * Rebuilds totals, the sorted list and the top species for the current period and mode. Call
     * it after the period or mode changes.
     */
    public void refreshData() {
        // get all encounters from tracker
        Map<String, int[]> allEncounters = new HashMap<>();
        long now = System.currentTimeMillis();
        long cutoffTime = now - currentPeriod.milliseconds;
        
        int total = 0;
        
        Map<String, PokemonEncounterTracker.SpeciesStats> speciesData = PokemonEncounterTracker.getAllSpeciesData();
        for (Map.Entry<String, PokemonEncounterTracker.SpeciesStats> entry : speciesData.entrySet()) {
            String id = entry.getKey();
            PokemonEncounterTracker.SpeciesStats stats = entry.getValue();
            
            int count = 0;
            int shinyCount = 0;
            boolean hasShiny = false;
            boolean isLegendary = false;

            for (PokemonEncounterTracker.EncounterRecord record : stats.encounters) {
                // skip encounters older than time period
                if (record.timestamp < cutoffTime) continue;

                // Records that the tracker does not yet report as revealed are left out of all
                // counts.
                if (!PokemonEncounterTracker.isEncounterRevealed(record, now)) continue;

                // The legendary flag is set before the mode filter, but in normal mode it only
                // affects the top-species data, not the list prefix.
                if (record.wasLegendary) isLegendary = true;
                
                // apply filters based on mode
                if (highlightMode) {
                    if (!record.wasShiny && !record.wasLegendary) continue;
                    count++;
                    if (record.wasShiny) {
                        shinyCount++;
                        hasShiny = true;
                    }
                } else {
                    count++;
                    if (record.wasShiny) {
                        shinyCount++;
                        hasShiny = true;
                    }
                }
            }
            
            // Species with no counted records are left out, so an empty entries list means nothing
            // matched.
            if (count > 0) {
                // The array layout is [count, shiny, legendary flag, hasShiny flag]. The flags are
                // 1 or 0.
                allEncounters.put(id, new int[]{count, shinyCount, isLegendary ? 1 : 0, hasShiny ? 1 : 0});
                total += count;
            }
        }
        
        this.totalEncounters = total;

        // convert to sorted list
        this.entries = allEncounters.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]))
                .map(e -> new EncounterEntry(e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2] == 1))
                .collect(Collectors.toList());
        
        // update top pokemon
        String newTopId = null;
        int newTopCount = 0;
        int newTopShinyCount = 0;
        boolean newTopIsLegendary = false;
        boolean newTopHasShiny = false;
        
        if (!entries.isEmpty()) {
            newTopId = entries.get(0).speciesId;
            newTopCount = entries.get(0).count;
            newTopShinyCount = entries.get(0).shinyCount;
            newTopIsLegendary = entries.get(0).isLegendary;
            
            int[] data = allEncounters.get(newTopId);
            // hasShiny equals shinyCount > 0 for this species.
            newTopHasShiny = data != null && data[3] == 1;
        }
        
        // if top species changed, recreate model widget
        if (newTopId != null && !newTopId.equals(this.topSpeciesId)) {
            this.topSpeciesId = newTopId;
            this.topCount = newTopCount;
            this.topShinyCount = newTopShinyCount;
            this.topIsLegendary = newTopIsLegendary;
            this.topHasShiny = newTopHasShiny;
            this.topModelWidget = null;
            this.topModelPokemon = null;
            // will be recreated in updateModelWidget with correct aspects
        } else if (newTopId != null) {
            // same species but data updated (count, shiny status)
            this.topCount = newTopCount;
            this.topShinyCount = newTopShinyCount;
            this.topIsLegendary = newTopIsLegendary;
            this.topHasShiny = newTopHasShiny;
        } else {
            // no pokemon
            this.topSpeciesId = null;
            this.topCount = 0;
            this.topShinyCount = 0;
            this.topIsLegendary = false;
            this.topHasShiny = false;
            this.topModelWidget = null;
            this.topModelPokemon = null;
        }
    }

    /**
     * Must run before the widget is drawn. It builds the widget lazily, because refreshData only
     * clears it.
     */
    public void updateModelWidget(int panelX, int panelY, int panelW, int panelH) {
        if (topSpeciesId == null) {
            topModelWidget = null;
            return;
        }
        
        int modelW = 90;
        int modelH = MODEL_HEIGHT;
        
        int contentStartY = panelY + SIDE_INSET_Y + HEADER_HEIGHT;
        int modelX = panelX + (panelW - modelW) / 2;
        // This must match the top-section y in render: content start, plus 10, minus scroll.
        // Because scrollY is included, every scroll change rebuilds the widget.
        int modelY = contentStartY + 10 - scrollY;
        
        // determine aspects based on highlight mode
        boolean shouldBeShiny = highlightMode ? topHasShiny : false;
        
        // recreate widget if missing or if position/size changed
        boolean needsRecreate = topModelWidget == null ||
            lastModelX != modelX || lastModelY != modelY ||
            lastModelW != modelW || lastModelH != modelH;
        
        if (needsRecreate) {
            Species sp = TelvaZaCommons.speciesFromAnyId(topSpeciesId);
            // If the species cannot be resolved, no widget is built and the last geometry stays
            // unchanged, so the build is tried again on the next call.
            if (sp != null) {
                Set<String> aspects = new HashSet<>();
                if (shouldBeShiny) {
                    aspects.add("shiny");
                }
                topModelPokemon = new RenderablePokemon(sp, aspects);
                topModelWidget = new ModelWidget(modelX, modelY, modelW, modelH, topModelPokemon, MODEL_SCALE, MODEL_ROT_Y, MODEL_OFFSET_Y, MODEL_PLAY_CRY);
                
                lastModelX = modelX;
                lastModelY = modelY;
                lastModelW = modelW;
                lastModelH = modelH;
            }
        } else if (topModelWidget != null) {
            topModelWidget.method_46421(modelX);
            topModelWidget.method_46419(modelY);
        }
    }

    public ModelWidget getModelWidget() {
        return topModelWidget;
    }

    public void render(class_332 guiGraphics, class_327 font, int panelX, int panelY, int panelW, int panelH) {
        int px = panelX + SIDE_INSET_X;
        int py = panelY + SIDE_INSET_Y;

        class_310 mc = class_310.method_1551();
        // Converts raw window pixels into scaled GUI coordinates so the hover tests use the same
        // space as the button rectangles.
        int mouseX = (int)(mc.field_1729.method_1603() * mc.method_22683().method_4486() / mc.method_22683().method_4480());
        int mouseY = (int)(mc.field_1729.method_1604() * mc.method_22683().method_4502() / mc.method_22683().method_4507());
        
        // header: title with period
        String periodKey = switch (currentPeriod) {
            case DAY -> "screen.telvaza.encounters.period.day";
            case WEEK -> "screen.telvaza.encounters.period.week";
            case MONTH -> "screen.telvaza.encounters.period.month";
            case YEAR -> "screen.telvaza.encounters.period.year";
        };
        String title = TelvaZaCommons.tr("screen.telvaza.encounters.top_of", TelvaZaCommons.tr(periodKey));
        guiGraphics.method_51439(font, class_2561.method_43470(title),
                px, py, 0xFFFFFF, false);
        
        // highlight toggle button [1]
        int highlightBtnX = px;
        int highlightBtnY = py + 18;
        
        renderHighlightButton(guiGraphics, font, highlightBtnX, highlightBtnY, mouseX, mouseY);
        
        // period selector buttons [2]
        int periodBtnStartX = panelX + panelW - SIDE_INSET_X - (BUTTON_SIZE + BUTTON_GAP) * 4 + BUTTON_GAP;
        int periodBtnY = py + 18;
        
        renderPeriodButtons(guiGraphics, font, periodBtnStartX, periodBtnY, mouseX, mouseY);
        
        // total encounters info
        int totalY = py + 38;
        String totalText = TelvaZaCommons.tr("screen.telvaza.encounters.total", totalEncounters);
        drawStringScaled(guiGraphics, font, totalText, px, totalY, 0xC7CAD0, 0.85f);
        
        // content area
        int contentStartY = panelY + SIDE_INSET_Y + HEADER_HEIGHT;
        
        // set up clipping with padding
        int cx1 = panelX + SIDE_CLIP_PAD;
        int cy1 = contentStartY;
        int cx2 = panelX + panelW - SIDE_CLIP_PAD;
        int cy2 = panelY + panelH - SIDE_CLIP_PAD;
        // Everything below this is clipped to the content area. This call must stay paired with
        // the final call in render.
        guiGraphics.method_44379(cx1, cy1, cx2, cy2);
        
        int y = contentStartY - scrollY;
        
        // top pokemon section
        if (topSpeciesId != null) {
            y += 10;
            
            int modelW = 90;
            int modelH = MODEL_HEIGHT;
            int modelX = panelX + (panelW - modelW) / 2;
            int modelY = y;
            
            if (topModelWidget != null) {
                topModelWidget.method_46421(modelX);
                topModelWidget.method_46419(modelY);
            }
            
            // The layout steps here (model +6, name 14, count lines) must stay in line with the
            // content height estimate in updateScrollBounds.
            y += (modelH + 6);
            
            // pokemon name
            String name = TelvaZaCommons.translateSpeciesId(topSpeciesId);
            guiGraphics.method_51439(font, class_2561.method_43470(name), px, y, 0xFFFFFF, false);
            y += 14;
            

            if (highlightMode) {
                // Mixed results show the normal and shiny counts on separate lines. For example, 5
                // encounters with 2 shiny show "3" and then "2".
                if (topShinyCount > 0 && topShinyCount < topCount) {
                    String normalText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered", 
                        topCount - topShinyCount);
                    String shinyText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered_shiny", 
                        topShinyCount);
                    
                    guiGraphics.method_51439(font, class_2561.method_43470(normalText), px, y, 0xC7CAD0, false);
                    y += 12;
                    guiGraphics.method_51439(font, class_2561.method_43470(shinyText), px, y, 0xFFD700, false);
                    y += 20;
                } else if (topShinyCount > 0 && topShinyCount == topCount) {
                    String shinyText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered_shiny", topShinyCount);
                    guiGraphics.method_51439(font, class_2561.method_43470(shinyText), px, y, 0xFFD700, false);
                    y += 20;
                } else {
                    String countText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered", topCount);
                    guiGraphics.method_51439(font, class_2561.method_43470(countText), px, y, 0xC7CAD0, false);
                    y += 20;
                }
            } else {
                String countText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered", topCount);
                guiGraphics.method_51439(font, class_2561.method_43470(countText), px, y, 0xC7CAD0, false);
                y += 20;
            }
        }
        
        // list of all pokemon
        if (entries.isEmpty()) {
            String noData = TelvaZaCommons.tr("screen.telvaza.encounters.no_data");
            drawStringScaled(guiGraphics, font, noData, px, y, 0xC7CAD0, SIDE_TEXT_SCALE);
        } else {
            int step = lineStep(font, SIDE_TEXT_SCALE);
            for (EncounterEntry entry : entries) {
                String name = TelvaZaCommons.translateSpeciesId(entry.speciesId);
                
                // format: prefix + name + count
                // if shinies: count of normal ones, then + sparkle and shiny count
                // mark: sparkle for shiny, star for legendary
                String line;
                String prefix = "\u2022 ";
                int color = 0xC7CAD0;
                
                if (highlightMode) {
                    // show counts with shiny detail
                    if (entry.shinyCount > 0) {
                        prefix = "\u2728 ";
                    } else if (entry.isLegendary) {
                        prefix = "\u2b50 ";
                    }
                    
                    // For example, 7 encounters with 2 shiny display as "5 + ✨2".
                    if (entry.shinyCount > 0 && entry.shinyCount < entry.count) {
                        // mixed: show normal + shiny
                        line = prefix + name + " : " + (entry.count - entry.shinyCount) + " + \u2728" + entry.shinyCount;
                    } else if (entry.shinyCount > 0 && entry.shinyCount == entry.count) {
                        // all shiny
                        line = prefix + name + " : \u2728" + entry.count;
                        color = 0xFFD700;
                    } else {
                        // normal pokemon or legendary only
                        line = prefix + name + " : " + entry.count;
                    }
                } else {
                    // show only counts with the plain bullet prefix
                    line = prefix + name + " : " + entry.count;
                }
                
                drawStringScaled(guiGraphics, font, line, px, y, color, SIDE_TEXT_SCALE);
                y += step;
            }
        }
        
        guiGraphics.method_44380();
    }

    private void renderHighlightButton(class_332 guiGraphics, class_327 font, int x, int y, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_SIZE;
        int bgColor = highlightMode ? 0xFF4444FF : (hovered ? 0x80FFFFFF : 0x60000000);
        int borderColor = hovered ? 0xFFFFFFFF : 0xFFB0B0B0;
        
        guiGraphics.method_25294(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE, bgColor);
        guiGraphics.method_49601(x, y, BUTTON_SIZE, BUTTON_SIZE, borderColor);

        int starSize = 10; 
        int starX = x + (BUTTON_SIZE - starSize) / 2;
        int starY = y + (BUTTON_SIZE - starSize) / 2;
        
        guiGraphics.method_25293(TelvaZaCommons.TEX_STAR_FILLED,
                starX, starY,           // target position
                starSize, starSize,      // target size
                0.0f, 0.0f,              // source position (x, y in atlas)
                48, 48,                  // source size (w, h)
                48, 48);                 // atlas size (w, h)
        
    }

    private void renderPeriodButtons(class_332 guiGraphics, class_327 font, int startX, int y, int mouseX, int mouseY) {
        TimePeriod[] periods = {TimePeriod.DAY, TimePeriod.WEEK, TimePeriod.MONTH, TimePeriod.YEAR};
        String[] labels = {
                shortLabel("screen.telvaza.encounters.label.day_short", "screen.telvaza.encounters.period.day", "D"),
                shortLabel("screen.telvaza.encounters.label.week_short", "screen.telvaza.encounters.period.week", "W"),
                shortLabel("screen.telvaza.encounters.label.month_short", "screen.telvaza.encounters.period.month", "M"),
                shortLabel("screen.telvaza.encounters.label.year_short", "screen.telvaza.encounters.period.year", "Y")
        };
        
        for (int i = 0; i < periods.length; i++) {
            int x = startX + i * (BUTTON_SIZE + BUTTON_GAP);
            boolean hovered = mouseX >= x && mouseX < x + BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_SIZE;
            boolean selected = currentPeriod == periods[i];
            
            int bgColor = selected ? 0xFF4444FF : (hovered ? 0x80FFFFFF : 0x60000000);
            int borderColor = hovered ? 0xFFFFFFFF : 0xFFB0B0B0;
            int textColor = 0xFFFFFFFF;
            
            guiGraphics.method_25294(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE, bgColor);
            guiGraphics.method_49601(x, y, BUTTON_SIZE, BUTTON_SIZE, borderColor);
            
            // center the label in the button
            int textW = font.method_1727(labels[i]);
            int textX = x + (BUTTON_SIZE - textW) / 2;
            int textY = y + (BUTTON_SIZE - font.field_2000) / 2;
            guiGraphics.method_51439(font, class_2561.method_43470(labels[i]), textX, textY, textColor, false);

        }
    }

    /**
     * Fallback order: the short translation, then the upper-case first letter of the full
     * translation, then the Latin letter. A translation equal to its key is treated as missing.
     */
    private static String shortLabel(String shortKey, String fullKey, String latinFallback) {
        String s = TelvaZaCommons.tr(shortKey);
        if (s != null && !s.isBlank() && !s.equals(shortKey)) return s;

        String full = TelvaZaCommons.tr(fullKey);
        if (full != null && !full.isBlank() && !full.equals(fullKey)) {
            return full.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        return latinFallback;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button, int panelX, int panelY, int panelW, int panelH) {
        // Only the primary button (0) is handled. Other clicks are passed on.
        if (button != 0) return false;
        
        int px = panelX + SIDE_INSET_X;
        int py = panelY + SIDE_INSET_Y;
        
        // check highlight button [1]
        int highlightBtnX = px;
        int highlightBtnY = py + 18;
        // These hit tests must use the same geometry as render, or clicks will miss the drawn
        // buttons.
        if (mouseX >= highlightBtnX && mouseX < highlightBtnX + BUTTON_SIZE &&
            mouseY >= highlightBtnY && mouseY < highlightBtnY + BUTTON_SIZE) {
            highlightMode = !highlightMode;
            // force model recreation to update shiny aspect
            topModelWidget = null;
            topModelPokemon = null;
            refreshData();
            return true;
        }
        
        // check period buttons [2]
        int periodBtnStartX = panelX + panelW - SIDE_INSET_X - (BUTTON_SIZE + BUTTON_GAP) * 4 + BUTTON_GAP;
        int periodBtnY = py + 18;
        
        TimePeriod[] periods = {TimePeriod.DAY, TimePeriod.WEEK, TimePeriod.MONTH, TimePeriod.YEAR};
        for (int i = 0; i < periods.length; i++) {
            int x = periodBtnStartX + i * (BUTTON_SIZE + BUTTON_GAP);
            if (mouseX >= x && mouseX < x + BUTTON_SIZE &&
                mouseY >= periodBtnY && mouseY < periodBtnY + BUTTON_SIZE) {
                // scrollY is not reset here. updateScrollBounds clamps it once it runs with the
                // new entries.
                currentPeriod = periods[i];
                refreshData();
                return true;
            }
        }
        
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaY, int panelX, int panelY, int panelW, int panelH) {
        int contentStartY = panelY + SIDE_INSET_Y + HEADER_HEIGHT;
        int x1 = panelX + SIDE_CLIP_PAD;
        int y1 = contentStartY;
        int x2 = panelX + panelW - SIDE_CLIP_PAD;
        int y2 = panelY + panelH - SIDE_CLIP_PAD;
        
        if (mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2) {
            // One wheel notch (deltaY 1) scrolls 18 px up. The result is clamped to 0..maxScroll.
            scrollY = (int)Math.max(0, Math.min(maxScroll, scrollY - (deltaY * 18)));
            return true;
        }
        return false;
    }

    public void updateScrollBounds(class_327 font, int panelH) {
        final int padClip = 12;
        int visibleH = Math.max(0, panelH - SIDE_INSET_Y - HEADER_HEIGHT - padClip);
        
        int contentH = 10;
        if (topSpeciesId != null) {
            // The top section is estimated at the model height plus 44 px for the gap, name and
            // count lines.
            contentH += (MODEL_HEIGHT + 44); // model + name + count
        }
        
        if (!entries.isEmpty()) {
            int step = lineStep(font, SIDE_TEXT_SCALE);
            contentH += entries.size() * step;
        } else {
            contentH += lineStep(font, SIDE_TEXT_SCALE);
        }
        
        contentH += 20;
        
        // If the content fits, maxScroll is 0. Clamping scrollY keeps the view valid when the list
        // shrinks.
        maxScroll = Math.max(0, contentH - visibleH);
        scrollY = Math.min(scrollY, maxScroll);
    }

    public int getScrollY() {
        return scrollY;
    }

    /**
     * The pose is pushed and popped so the scale affects only this text. Translating first makes
     * the scaling start at (x, y) and not at the origin.
     */
    private void drawStringScaled(class_332 guiGraphics, class_327 font, String text, int x, int y, int color, float scale) {
        guiGraphics.method_51448().method_22903();
        guiGraphics.method_51448().method_46416(x, y, 0.0f);
        guiGraphics.method_51448().method_22905(scale, scale, 1.0f);
        guiGraphics.method_51439(font, class_2561.method_43470(text), 0, 0, color, false);
        guiGraphics.method_51448().method_22909();
    }

    private int lineStep(class_327 font, float scale) {
        // For a 9 px font at 0.94 scale this gives ceil(8.46) + 3 = 12. The step is never below
        // 10.
        return Math.max(10, (int) Math.ceil(font.field_2000 * scale) + 3);
    }

    /**
     * Clears only the model references. List data and scroll state are kept.
     */
    public void cleanup() {
        topModelWidget = null;
        topModelPokemon = null;
    }
}
