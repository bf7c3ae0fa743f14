/*
 * Builds and draws a scrollable side panel that ranks species by how many tracked encounters fall
 * inside a chosen time window, with the leader shown as a 3D model above the list. refreshData
 * reads the tracker's per-species records and fills the sorted entries, the total and the cached
 * top-species fields. updateScrollBounds and updateModelWidget size the scroll range and build or
 * move the model from those fields, and render draws header, buttons, leader and list from the
 * same state. mouseClicked changes the window or highlight mode and refreshes at once. Only
 * updateModelWidget creates the model, so it has to run after refreshData for one to appear.
 */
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

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class EncounterStatsPanel {
    /**
     * Fixed window lengths in milliseconds: MONTH is always 30 days and YEAR 365. The leading int
     * products stay small, and the final 1000L makes the last multiplication long, so YEAR is
     * 31,536,000,000, which is past the int range.
     */
    public enum TimePeriod {
        DAY(24 * 60 * 60 * 1000L),
        WEEK(7 * 24 * 60 * 60 * 1000L),
        MONTH(30 * 24 * 60 * 60 * 1000L),
        YEAR(365 * 24 * 60 * 60 * 1000L);

        public final long milliseconds;

        TimePeriod(long ms) {
            this.milliseconds = ms;
        }
    }

    /**
     * One ranked row. count includes the shiny ones, and in highlight mode it counts only shiny or
     * legendary records.
     */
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

    private static final float MODEL_SCALE = 2.5f;
    private static final float MODEL_ROT_Y = 30.0f;
    private static final double MODEL_OFFSET_Y = -28.0;
    private static final boolean MODEL_PLAY_CRY = false;
    private static final int MODEL_HEIGHT = 90;

    private static final int BUTTON_SIZE = 18;
    private static final int BUTTON_GAP = 4;
    private static final int HEADER_HEIGHT = 52;

    /**
     * Snapshot of the first entry, copied by refreshData so render and updateModelWidget need not
     * rescan the list. The widget stays null until updateModelWidget builds it.
     */
    private ModelWidget topModelWidget;
    private RenderablePokemon topModelPokemon;
    private String topSpeciesId;
    private int topCount;
    private int topShinyCount;
    private boolean topIsLegendary;
    private boolean topHasShiny;

    private List<EncounterEntry> entries;

    /**
     * Pixels the content is shifted up, kept within 0 to maxScroll. maxScroll changes only in
     * updateScrollBounds.
     */
    private int scrollY = 0;
    private int maxScroll = 0;
    /**
     * Geometry the current widget was built with; updateModelWidget compares against these to
     * decide whether to rebuild.
     */
    private int lastModelX = -1;
    private int lastModelY = -1;
    private int lastModelW = -1;
    private int lastModelH = -1;

    private TimePeriod currentPeriod = TimePeriod.DAY;
    private boolean highlightMode = false;
    private int totalEncounters = 0;

    public EncounterStatsPanel() {
        this.entries = new ArrayList<>();
    }

    /**
     * Rebuilds everything from the tracker for the current period and mode. Each species is kept
     * only if at least one record passes every filter, and its counts are summed into
     * totalEncounters.
     */
    public void refreshData() {
        Map<String, int[]> allEncounters = new HashMap<>();

        long now = System.currentTimeMillis();
        // With DAY at 86,400,000 ms, a record stamped earlier than 24 hours before now is skipped.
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
                if (record.timestamp < cutoffTime) continue;
                // Records the tracker does not report as revealed at this instant are left out of
                // both counts and the legendary flag.
                if (!PokemonEncounterTracker.isEncounterRevealed(record, now)) continue;
                // The legendary flag is set before the highlight filter, but only for records
                // already inside the window and revealed.
                if (record.wasLegendary) {
                    isLegendary = true;
                }

                // Highlight mode drops plain records, so a species with only ordinary encounters
                // ends with count 0 and is not listed.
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

            if (count > 0) {
                // Packed as {count, shinyCount, legendary flag, hasShiny flag}, where a flag is 1
                // for true. The stream below and the top-species lookup read these indexes.
                allEncounters.put(id, new int[]{count, shinyCount, isLegendary ? 1 : 0, hasShiny ? 1 : 0});
                total += count;
            }
        }
        totalEncounters = total;

        // Sorted by count, highest first. Species with equal counts keep the HashMap's iteration
        // order, which is not defined.
        entries = allEncounters.entrySet().stream()
                .sorted((a, b) -> Integer.compare(b.getValue()[0], a.getValue()[0]))
                .map(e -> new EncounterEntry(e.getKey(), e.getValue()[0], e.getValue()[1], e.getValue()[2] == 1))
                .collect(Collectors.toList());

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
            newTopHasShiny = data != null && data[3] == 1;
        }

        // The model is discarded when the top species changes, or in highlight mode when only its
        // shiny look does; toggling highlight mode clears the widget itself before refreshing.
        if (newTopId != null && !newTopId.equals(topSpeciesId)) {
            // A different leader resets every cached field and drops the model so it is rebuilt
            // for the new species.
            topSpeciesId = newTopId;
            topCount = newTopCount;
            topShinyCount = newTopShinyCount;
            topIsLegendary = newTopIsLegendary;
            topHasShiny = newTopHasShiny;
            topModelWidget = null;
            topModelPokemon = null;
        } else if (newTopId != null) {
            // The same leader keeps its model unless, in highlight mode, its shiny state flipped,
            // since the shiny aspect is fixed when the model is built.
            if (highlightMode && topHasShiny != newTopHasShiny) {
                topModelWidget = null;
                topModelPokemon = null;
            }
            topCount = newTopCount;
            topShinyCount = newTopShinyCount;
            topIsLegendary = newTopIsLegendary;
            topHasShiny = newTopHasShiny;
        } else {
            // No species passed the filters, so the leader is cleared and render shows only the
            // no-data line.
            topSpeciesId = null;
            topCount = 0;
            topShinyCount = 0;
            topIsLegendary = false;
            topHasShiny = false;
            topModelWidget = null;
            topModelPokemon = null;
        }
    }

    /**
     * Builds the leader's model widget, or moves the existing one. Nothing is built when there is
     * no leader. The model is centred in a 90-pixel box placed 10 pixels below the header.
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
        // modelY follows scrollY, so any scroll change fails the geometry check below and causes a
        // rebuild.
        int modelY = contentStartY + 10 - scrollY;

        // Outside highlight mode the model is always drawn in its normal colours.
        boolean shouldBeShiny = highlightMode ? topHasShiny : false;

        boolean needsRecreate = topModelWidget == null
                || lastModelX != modelX || lastModelY != modelY
                || lastModelW != modelW || lastModelH != modelH;

        if (needsRecreate) {
            Species sp = TelvaZaCommons.speciesFromAnyId(topSpeciesId);
            // If the id does not resolve to a species, the widget stays null and the last* values
            // stay unchanged, so the next call tries again.
            if (sp != null) {
                Set<String> aspects = new HashSet<>();
                // A "shiny" aspect is the only one ever added, and only when shouldBeShiny is
                // true.
                if (shouldBeShiny) aspects.add("shiny");
                topModelPokemon = new RenderablePokemon(sp, aspects, class_1799.field_8037);
                topModelWidget = new ModelWidget(modelX, modelY, modelW, modelH, topModelPokemon, MODEL_SCALE, MODEL_ROT_Y, MODEL_OFFSET_Y, MODEL_PLAY_CRY, false);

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

    /**
     * Draws the header, the highlight and period buttons, and the total, then clips and draws the
     * scrolled leader block and list. The top species appears both in the leader block and as the
     * first list row.
     */
    public void render(class_332 graphics, class_327 font, int panelX, int panelY, int panelW, int panelH) {
        int px = panelX + SIDE_INSET_X + 8;
        int py = panelY + SIDE_INSET_Y;
        int headerX = panelX + SIDE_INSET_X - 2;

        class_310 mc = class_310.method_1551();
        // Converts the raw cursor position into scaled GUI coordinates by multiplying by the
        // scaled window size over the real window size. These values are used only for hover
        // colours.
        int mouseX = (int)(mc.field_1729.method_1603() * mc.method_22683().method_4486() / mc.method_22683().method_4480());
        int mouseY = (int)(mc.field_1729.method_1604() * mc.method_22683().method_4502() / mc.method_22683().method_4507());

        String periodKey = switch (currentPeriod) {
            case DAY -> "screen.telvaza.encounters.period.day";
            case WEEK -> "screen.telvaza.encounters.period.week";
            case MONTH -> "screen.telvaza.encounters.period.month";
            case YEAR -> "screen.telvaza.encounters.period.year";
        };
        String title = TelvaZaCommons.tr("screen.telvaza.encounters.top_of",
                TelvaZaCommons.tr(periodKey));
        graphics.method_51439(font, class_2561.method_43470(title), headerX, py, 0xFFFFFF, false);

        // The highlight button sits at panelX + 8, one button height below the title. The period
        // buttons start at px + 24, which is panelX + 42, leaving a gap after the 18-pixel
        // highlight button.
        int highlightBtnX = headerX;
        int highlightBtnY = py + BUTTON_SIZE;

        renderHighlightButton(graphics, font, highlightBtnX, highlightBtnY, mouseX, mouseY);

        int periodBtnStartX = px + BUTTON_SIZE + 6;
        int periodBtnY = py + BUTTON_SIZE;

        renderPeriodButtons(graphics, font, periodBtnStartX, periodBtnY, mouseX, mouseY);

        int totalY = py + BUTTON_SIZE + 20;
        String totalText = TelvaZaCommons.tr("screen.telvaza.encounters.total", totalEncounters);
        drawStringScaled(graphics, font, totalText, headerX, totalY, 0xC7CAD0, 0.85f);

        int contentStartY = panelY + SIDE_INSET_Y + HEADER_HEIGHT;

        int cx1 = panelX + SIDE_CLIP_PAD;
        int cy1 = contentStartY;
        int cx2 = panelX + panelW - SIDE_CLIP_PAD;
        // The clip rectangle stops 34 pixels above the panel's inner bottom edge, so scrolled rows
        // never reach that strip.
        int cy2 = panelY + panelH - SIDE_CLIP_PAD - 34;
        // Clipping opened here is closed at the end of this method, so every early branch has to
        // fall through to that call.
        graphics.method_44379(cx1, cy1, cx2, cy2);

        int y = contentStartY - scrollY;

        if (topSpeciesId != null) {
            int modelW = 90;
            int modelX = panelX + (panelW - modelW) / 2;
            int modelY = y;

            // Moves the existing model to the top of the scrolled content, so it tracks the list
            // when scrolling between updateModelWidget calls.
            if (topModelWidget != null) {
                topModelWidget.method_46421(modelX);
                topModelWidget.method_46419(modelY);
            }

            // The model's height plus a 2 pixel gap before the name line.
            y += MODEL_HEIGHT + 2;

            String name = TelvaZaCommons.translateSpeciesId(topSpeciesId);
            graphics.method_51439(font, class_2561.method_43470(name), px, y, 0xFFFFFF, false);
            y += 14;

            // In highlight mode the leader's count is split into a grey normal line and a gold
            // shiny line, or a single gold line when every counted encounter was shiny.
            if (highlightMode) {
                if (topShinyCount > 0 && topShinyCount < topCount) {
                    String normalText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered", topCount - topShinyCount);
                    String shinyText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered_shiny", topShinyCount);
                    graphics.method_51439(font, class_2561.method_43470(normalText), px, y, 0xC7CAD0, false);
                    y += 12;
                    graphics.method_51439(font, class_2561.method_43470(shinyText), px, y, 0xFFD700, false);
                    y += 20;
                } else if (topShinyCount > 0 && topShinyCount == topCount) {
                    String shinyText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered_shiny", topShinyCount);
                    graphics.method_51439(font, class_2561.method_43470(shinyText), px, y, 0xFFD700, false);
                    y += 20;
                } else {
                    String countText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered", topCount);
                    graphics.method_51439(font, class_2561.method_43470(countText), px, y, 0xC7CAD0, false);
                    y += 20;
                }
            } else {
                String countText = TelvaZaCommons.tr("screen.telvaza.encounters.encountered", topCount);
                graphics.method_51439(font, class_2561.method_43470(countText), px, y, 0xC7CAD0, false);
                y += 20;
            }
        }

        // The no-data line replaces the list. updateScrollBounds reserves one line step for it.
        if (entries.isEmpty()) {
            String noData = TelvaZaCommons.tr("screen.telvaza.encounters.no_data");
            drawStringScaled(graphics, font, noData, px, y, 0xC7CAD0, SIDE_TEXT_SCALE);
        } else {
            int step = lineStep(font, SIDE_TEXT_SCALE);
            for (EncounterEntry entry : entries) {
                String name = TelvaZaCommons.translateSpeciesId(entry.speciesId);
                String prefix = "• ";
                int color = 0xC7CAD0;

                String line;
                // The prefix shows shiny before legendary, so a shiny legendary gets the sparkle.
                if (highlightMode) {
                    if (entry.shinyCount > 0) {
                        prefix = "✨ ";
                    } else if (entry.isLegendary) {
                        prefix = "⭐ ";
                    }

                    // For example, count 5 with shinyCount 2 gives "✨ Name : 3 + ✨2", while count
                    // 2 with shinyCount 2 gives "✨ Name : ✨2" in gold.
                    if (entry.shinyCount > 0 && entry.shinyCount < entry.count) {
                        line = prefix + name + " : " + (entry.count - entry.shinyCount) + " + ✨" + entry.shinyCount;
                    } else if (entry.shinyCount > 0 && entry.shinyCount == entry.count) {
                        line = prefix + name + " : ✨" + entry.count;
                        color = 0xFFD700;
                    } else {
                        line = prefix + name + " : " + entry.count;
                    }
                } else {
                    line = prefix + name + " : " + entry.count;
                }

                drawStringScaled(graphics, font, line, px, y, color, SIDE_TEXT_SCALE);
                y += step;
            }
        }

        graphics.method_44380();
    }

    /**
     * Draws the highlight toggle as an 18-pixel square with a 10-pixel star centred in a 4-pixel
     * margin. While the mode is on it shows the selected colour whether or not the cursor is over
     * it.
     */
    private void renderHighlightButton(class_332 graphics, class_327 font, int x, int y, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_SIZE;

        int bgColor = highlightMode ? 0xFF4444FF : (hovered ? 0x80FFFFFF : 0x60000000);
        int borderColor = hovered ? 0xFFFFFFFF : 0xFFB0B0B0;

        graphics.method_25294(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE, bgColor);
        graphics.method_49601(x, y, BUTTON_SIZE, BUTTON_SIZE, borderColor);

        int starSize = 10;
        int starX = x + (BUTTON_SIZE - starSize) / 2;
        int starY = y + (BUTTON_SIZE - starSize) / 2;
        // The texture is drawn from a 48 by 48 region scaled down to the 10-pixel star.
        graphics.method_25293(TelvaZaCommons.TEX_STAR_FILLED, starX, starY, starSize, starSize, 0.0f, 0.0f, 48, 48, 48, 48);
    }

    /**
     * Draws one square per period in the same order and spacing that mouseClicked tests, so the
     * two must change together.
     */
    private void renderPeriodButtons(class_332 graphics, class_327 font, int startX, int y, int mouseX, int mouseY) {
        TimePeriod[] periods = {TimePeriod.DAY, TimePeriod.WEEK, TimePeriod.MONTH, TimePeriod.YEAR};
        String[] labels = {
                shortLabel("screen.telvaza.encounters.label.day_short", "screen.telvaza.encounters.period.day", "D"),
                shortLabel("screen.telvaza.encounters.label.week_short", "screen.telvaza.encounters.period.week", "W"),
                shortLabel("screen.telvaza.encounters.label.month_short", "screen.telvaza.encounters.period.month", "M"),
                shortLabel("screen.telvaza.encounters.label.year_short", "screen.telvaza.encounters.period.year", "Y")
        };

        for (int i = 0; i < periods.length; i++) {
            // Each button starts BUTTON_SIZE + BUTTON_GAP = 22 pixels after the previous one:
            // startX, +22, +44, +66.
            int x = startX + i * (BUTTON_SIZE + BUTTON_GAP);
            boolean hovered = mouseX >= x && mouseX < x + BUTTON_SIZE && mouseY >= y && mouseY < y + BUTTON_SIZE;
            boolean selected = currentPeriod == periods[i];

            int bgColor = selected ? 0xFF4444FF : (hovered ? 0x80FFFFFF : 0x60000000);
            int borderColor = hovered ? 0xFFFFFFFF : 0xFFB0B0B0;
            int textColor = 0xFFFFFFFF;

            graphics.method_25294(x, y, x + BUTTON_SIZE, y + BUTTON_SIZE, bgColor);
            graphics.method_49601(x, y, BUTTON_SIZE, BUTTON_SIZE, borderColor);

            int textW = font.method_1727(labels[i]);
            int textX = x + (BUTTON_SIZE - textW) / 2;
            // Text is centred in the 18-pixel square using the measured label width and the font's
            // line height.
            int textY = y + (BUTTON_SIZE - font.field_2000) / 2;
            graphics.method_51439(font, class_2561.method_43470(labels[i]), textX, textY, textColor, false);
        }
    }

    /**
     * Picks a one-button label: the short translation, otherwise the first letter of the full
     * period name, otherwise the given Latin letter. A translation counts as missing when it is
     * null, blank or equal to its own key.
     */
    private static String shortLabel(String shortKey, String fullKey, String latinFallback) {
        String s = TelvaZaCommons.tr(shortKey);
        if (s != null && !s.isBlank() && !s.equals(shortKey)) {
            return s;
        }
        String full = TelvaZaCommons.tr(fullKey);
        if (full != null && !full.isBlank() && !full.equals(fullKey)) {
            // Only the first character is kept and upper-cased with the root locale, so a full
            // name of "Week" becomes "W".
            return full.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        return latinFallback;
    }

    /**
     * Handles left clicks only, hit-testing the same rectangles render draws. It returns true when
     * a button took the click.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button, int panelX, int panelY, int panelW, int panelH) {
        if (button != 0) return false;

        int px = panelX + SIDE_INSET_X + 8;
        int py = panelY + SIDE_INSET_Y;
        int headerX = panelX + SIDE_INSET_X - 2;

        int highlightBtnX = headerX;
        int highlightBtnY = py + BUTTON_SIZE;

        if (mouseX >= highlightBtnX && mouseX < highlightBtnX + BUTTON_SIZE &&
                mouseY >= highlightBtnY && mouseY < highlightBtnY + BUTTON_SIZE) {
            // Toggling the mode drops the model before refreshing, since the shiny aspect depends
            // on the mode even when the leader does not change.
            highlightMode = !highlightMode;
            topModelWidget = null;
            topModelPokemon = null;
            refreshData();
            return true;
        }

        int periodBtnStartX = px + BUTTON_SIZE + 6;
        int periodBtnY = py + BUTTON_SIZE;

        TimePeriod[] periods = {TimePeriod.DAY, TimePeriod.WEEK, TimePeriod.MONTH, TimePeriod.YEAR};
        for (int i = 0; i < periods.length; i++) {
            int x = periodBtnStartX + i * (BUTTON_SIZE + BUTTON_GAP);
            if (mouseX >= x && mouseX < x + BUTTON_SIZE &&
                    mouseY >= periodBtnY && mouseY < periodBtnY + BUTTON_SIZE) {
                // Choosing the already selected period still refreshes, which rebuilds the data
                // with a new current time.
                currentPeriod = periods[i];
                refreshData();
                return true;
            }
        }

        return false;
    }

    /**
     * Scrolls only while the cursor is inside the content area. This area runs to the panel's
     * inner bottom edge rather than stopping at the render clip line.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta, int panelX, int panelY, int panelW, int panelH) {
        int contentStartY = panelY + SIDE_INSET_Y + HEADER_HEIGHT;
        int x1 = panelX + SIDE_CLIP_PAD;
        int y1 = contentStartY;
        int x2 = panelX + panelW - SIDE_CLIP_PAD;
        int y2 = panelY + panelH - SIDE_CLIP_PAD;

        if (mouseX >= x1 && mouseX <= x2 && mouseY >= y1 && mouseY <= y2) {
            // Each scroll unit moves 18 pixels. From scrollY 10, a delta of 1 gives -8, which is
            // clamped to 0.
            scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - delta * 18));
            return true;
        }
        return false;
    }

    /**
     * Estimates the content height to set maxScroll, then pulls scrollY back inside the new range.
     * It should run after refreshData changes the entries.
     */
    public void updateScrollBounds(class_327 font, int panelH) {
        int padClip = SIDE_CLIP_PAD + 6;
        int visibleH = Math.max(0, panelH - SIDE_INSET_Y - HEADER_HEIGHT - padClip);
        int contentH = 10;

        if (topSpeciesId != null) {
            // 134 pixels are reserved for the leader block: model, name and count lines.
            contentH += 134;
        }

        if (!entries.isEmpty()) {
            int step = lineStep(font, SIDE_TEXT_SCALE);
            contentH += entries.size() * step;
        } else {
            contentH += lineStep(font, SIDE_TEXT_SCALE);
        }

        contentH += 20;

        // For example, with panelH 300 the visible height is 300 - 12 - 52 - 12 = 224. Twenty
        // 12-pixel rows with a leader give 10 + 134 + 240 + 20 = 404, so maxScroll is 180.
        this.maxScroll = Math.max(0, contentH - visibleH);
        this.scrollY = Math.min(scrollY, maxScroll);
    }

    public int getScrollY() { return scrollY; }

    /**
     * Scales text around its own anchor by pushing the transform stack, moving to (x, y), scaling,
     * drawing at the origin, then popping. Because of this, later drawing is not affected and the
     * anchor does not move with the scale.
     */
    private void drawStringScaled(class_332 graphics, class_327 font, String text, int x, int y, int color, float scale) {
        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(x, y, 0);
        graphics.method_51448().method_22905(scale, scale, 1f);
        graphics.method_51439(font, class_2561.method_43470(text), 0, 0, color, false);
        graphics.method_51448().method_22909();
    }

    /**
     * Row spacing is the scaled font height rounded up plus 3, with a minimum of 10. A height of 9
     * at 0.94 gives ceil(8.46) + 3 = 12.
     */
    private int lineStep(class_327 font, float scale) {
        return Math.max(10, (int) Math.ceil(font.field_2000 * scale) + 3);
    }

    /**
     * Drops only the model references. Entries, scroll state, period and mode are kept.
     */
    public void cleanup() {
        topModelWidget = null;
        topModelPokemon = null;
    }
}
