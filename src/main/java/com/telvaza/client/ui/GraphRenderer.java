/*
 * Turns per-species encounter and defeat stats from PokemonEncounterTracker into time-bucketed
 * points and draws them as a line chart, either live through the class_332 graphics object or
 * offscreen into a PNG file. GraphData holds the selection (species, DisplayMode, TimePeriod), and
 * its getData builds one sorted DataPoint list per species. renderGraph and exportGraph each call
 * getData and then scale the same way: values run from 0 to the largest value, and time runs from
 * the earliest to the latest point. TimePeriod fixes the window length, the number of grid columns
 * and the date pattern for axis labels. drawLine plots the in-game segments pixel by pixel, while
 * the export draws with Java2D strokes.
 */
package com.telvaza.client.ui;

import com.telvaza.client.tracking.PokemonEncounterTracker;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_1074;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Gère le rendu des graphiques d'évolution des Pokemon
 */
public class GraphRenderer {

    /**
     * Chooses which series getData builds: bucketed encounter counts, the single defeat total, or
     * both merged into one list per species.
     */
    public enum DisplayMode {
        ENCOUNTERED("screen.telvaza.graph.mode.encountered"),
        DEFEATED("screen.telvaza.graph.mode.defeated"),
        BOTH("screen.telvaza.graph.mode.both");

        public final String translationKey;

        DisplayMode(String key) {
            this.translationKey = key;
        }

        /**
         * The label is resolved from translationKey on each call rather than stored.
         */
        public String getLabel() {
            return class_1074.method_4662(translationKey);
        }
    }

    /**
     * Each period sets the window length in milliseconds, how many equal buckets and grid columns
     * it is cut into, and the SimpleDateFormat pattern for axis labels. Bucket width is
     * milliseconds / intervals: HOUR_24 gives 2-hour buckets, WEEK one day, MONTH 30 days / 15 = 2
     * days, and YEAR 2,628,000,000 ms.
     */
    public enum TimePeriod {
        /**
         * The leading factors multiply as int, and only the trailing 1000L makes the product long.
         * The largest int part, 365 * 24 * 60 * 60 = 31,536,000, fits in an int.
         */
        HOUR_24("screen.telvaza.graph.period.24h", 24 * 60 * 60 * 1000L, 12, "HH'h'"),
        WEEK("screen.telvaza.graph.period.week", 7 * 24 * 60 * 60 * 1000L, 7, "EEE"),
        MONTH("screen.telvaza.graph.period.month", 30 * 24 * 60 * 60 * 1000L, 15, "dd MMM"),
        YEAR("screen.telvaza.graph.period.year", 365 * 24 * 60 * 60 * 1000L, 12, "MMM");

        public final String translationKey;
        public final long milliseconds;
        public final int intervals;
        public final String dateFormat;

        TimePeriod(String key, long ms, int intervals, String format) {
            this.translationKey = key;
            this.milliseconds = ms;
            this.intervals = intervals;
            this.dateFormat = format;
        }

        public String getLabel() {
            return class_1074.method_4662(translationKey);
        }

        /**
         * Returns startTime plus index bucket widths, formatted. The renderers pass index 0 with a
         * precomputed time, so only that time is formatted. A new SimpleDateFormat is built on
         * each call with the default locale, so day and month names follow that locale.
         */
        public String getIntervalLabel(int index, long startTime) {
            long intervalMs = milliseconds / intervals;
            long time = startTime + (index * intervalMs);
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            return sdf.format(date);
        }
    }

    /**
     * Mutable selection state read by both renderers. The public fields are read afresh at each
     * getData call, so a change shows on the next render.
     */
    public static class GraphData {
        public List<String> selectedSpecies = new ArrayList<>();
        public DisplayMode displayMode = DisplayMode.ENCOUNTERED;
        public TimePeriod timePeriod = TimePeriod.WEEK;

        /**
         * For each selected species the tracker knows, builds a list of points within the window
         * [now - period, now]. Lists are keyed by the id exactly as it appears in selectedSpecies;
         * the normalized form is used only for the lookup. Unknown species get no entry, so an
         * empty map means nothing matched. A known species with no points in range still gets an
         * empty list.
         */
        public Map<String, List<DataPoint>> getData() {
            Map<String, List<DataPoint>> result = new HashMap<>();
            long now = System.currentTimeMillis();
            long startTime = now - timePeriod.milliseconds;

            Map<String, PokemonEncounterTracker.SpeciesStats> allData = PokemonEncounterTracker.getAllSpeciesData();

            // Duplicate ids in selectedSpecies write to the same key, so each id ends up with a
            // single entry.
            for (String speciesId : selectedSpecies) {
                String normalized = normalizeId(speciesId);
                PokemonEncounterTracker.SpeciesStats stats = allData.get(normalized);

                if (stats == null) continue;

                List<DataPoint> points = new ArrayList<>();

                if (displayMode == DisplayMode.ENCOUNTERED || displayMode == DisplayMode.BOTH) {
                    Map<Long, Integer> encounterCounts = new HashMap<>();

                    // Counts records per bucket start and skips records outside the window,
                    // including future timestamps. Only non-empty buckets become points, so empty
                    // buckets leave gaps rather than zeros.
                    for (PokemonEncounterTracker.EncounterRecord record : stats.encounters) {
                        if (record.timestamp >= startTime && record.timestamp <= now) {
                            long bucket = getBucket(record.timestamp, startTime, timePeriod);
                            encounterCounts.put(bucket, encounterCounts.getOrDefault(bucket, 0) + 1);
                        }
                    }

                    for (Map.Entry<Long, Integer> entry : encounterCounts.entrySet()) {
                        points.add(new DataPoint(entry.getKey(), entry.getValue(), true));
                    }
                }

                // Defeats have no timestamps here, so the whole stats.defeated total becomes one
                // point at the window's midpoint, and only when it is positive. In BOTH mode this
                // point sits in the same list as the encounter buckets.
                if (displayMode == DisplayMode.DEFEATED || displayMode == DisplayMode.BOTH) {
                    int defeated = stats.defeated;
                    if (defeated > 0) {
                        long midTime = startTime + (timePeriod.milliseconds / 2);
                        points.add(new DataPoint(midTime, defeated, false));
                    }
                }

                // HashMap iteration has no order, and sorting by timestamp is what lets the
                // renderers join consecutive points into a left-to-right line.
                points.sort(Comparator.comparingLong(p -> p.timestamp));
                result.put(speciesId, points);
            }

            return result;
        }

        /**
         * Floors the offset from startTime to a multiple of the bucket width and returns the
         * absolute bucket start. Example for WEEK (width 86,400,000 ms): a record 2.5 days after
         * startTime has offset 216,000,000, which divides to 2, so the bucket is startTime +
         * 172,800,000.
         */
        private long getBucket(long timestamp, long startTime, TimePeriod period) {
            long bucketSize = period.milliseconds / period.intervals;
            return ((timestamp - startTime) / bucketSize) * bucketSize + startTime;
        }

        /**
         * Makes ids match tracker keys. Null becomes an empty string; otherwise the id is trimmed,
         * lowercased with the root locale, and spaces and hyphens become underscores, so " Mr-Mime
         * " becomes "mr_mime".
         */
        private String normalizeId(String id) {
            if (id == null) return "";
            return id.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        }
    }

    /**
     * One plotted point: a bucket start or midpoint time, a count, and whether the count came from
     * encounters (true) or from the defeat total (false).
     */
    public static class DataPoint {
        public long timestamp;
        public int value;
        public boolean isEncounter;

        public DataPoint(long timestamp, int value, boolean isEncounter) {
            this.timestamp = timestamp;
            this.value = value;
            this.isEncounter = isEncounter;
        }
    }

    /**
     * Redraws the whole chart into the rectangle (x, y, width, height) and recomputes the data
     * from the tracker on every call. From top to bottom: a header with period and mode, the
     * comma-joined species names, the plot area, and a legend row 15 px above the bottom edge. The
     * plot area is inset 40 px on each side, shifted down 30 px more and made 50 px shorter to
     * leave room for the text rows.
     */
    public static void renderGraph(class_332 graphics, class_327 font, GraphData data, int x, int y, int width, int height) {
        // With nothing selected, only a centred message is drawn, without the background.
        if (data.selectedSpecies.isEmpty()) {
            String msg = class_1074.method_4662("screen.telvaza.graph.no_pokemon");
            int textWidth = font.method_1727(msg);
            graphics.method_51439(font, class_2561.method_43470(msg), x + (width - textWidth) / 2, y + height / 2, 0x888888, false);
            return;
        }

        // Fond
        int bgColor = 0xCC1A1A1A;
        graphics.method_25294(x, y, x + width, y + height, bgColor);

        // Header
        int headerY = y + 8;
        String periodLabel = data.timePeriod.getLabel();
        String modeLabel = data.displayMode.getLabel();
        String headerText = periodLabel + " - " + modeLabel;
        graphics.method_51439(font, class_2561.method_43470(headerText), x + 10, headerY, 0xFFFFFFFF, false);

        // Liste des Pokemon
        int pokemonListY = headerY + 12;
        String pokemonList = String.join(", ",
                data.selectedSpecies.stream()
                        .map(TelvaZaCommons::translateSpeciesId)
                        .toList());
        // When the names are wider than the box minus 20 px of margin, the string is cut to at
        // most 40 characters and given an ellipsis. The cut counts characters; it does not measure
        // the result.
        if (font.method_1727(pokemonList) > width - 20) {
            pokemonList = pokemonList.substring(0, Math.min(pokemonList.length(), 40)) + "...";
        }
        graphics.method_51439(font, class_2561.method_43470(pokemonList), x + 10, pokemonListY, 0xCCCCCC, false);

        // Zone graphique
        int padding = 40;
        int graphX = x + padding;
        int graphY = y + padding + 30;
        int graphW = width - padding * 2;
        int graphH = height - padding * 2 - 50;

        graphics.method_25294(graphX, graphY, graphX + graphW, graphY + graphH, 0xFF000000);

        // Grille
        int gridColor = 0xFF333333;
        int numGridLines = 5;
        // Six horizontal lines (i = 0..5) split the value range into fifths. There are intervals +
        // 1 vertical lines, one per bucket boundary, so WEEK gives 8.
        for (int i = 0; i <= numGridLines; i++) {
            int lineY = graphY + (graphH * i / numGridLines);
            graphics.method_25294(graphX, lineY, graphX + graphW, lineY + 1, gridColor);
        }

        int numVerticalLines = data.timePeriod.intervals;
        for (int i = 0; i <= numVerticalLines; i++) {
            int lineX = graphX + (graphW * i / numVerticalLines);
            graphics.method_25294(lineX, graphY, lineX + 1, graphY + graphH, gridColor);
        }

        // Calcul des bornes
        Map<String, List<DataPoint>> graphData = data.getData();
        if (graphData.isEmpty()) {
            String msg = class_1074.method_4662("screen.telvaza.graph.no_data");
            int textWidth = font.method_1727(msg);
            graphics.method_51439(font, class_2561.method_43470(msg), x + (width - textWidth) / 2, y + height / 2, 0x888888, false);
            return;
        }

        int maxValue = 0;
        long minTime = Long.MAX_VALUE;
        long maxTime = Long.MIN_VALUE;

        for (Map.Entry<String, List<DataPoint>> entry : graphData.entrySet()) {
            for (DataPoint point : entry.getValue()) {
                maxValue = Math.max(maxValue, point.value);
                minTime = Math.min(minTime, point.timestamp);
                maxTime = Math.max(maxTime, point.timestamp);
            }
        }

        // A maxValue of 0 becomes 1 so the y division below never divides by zero. Sometimes every
        // point shares one timestamp (a single point, or DEFEATED mode alone), or all lists are
        // empty and the sentinels were never replaced. In those cases the x range falls back to
        // the full window ending now, which keeps maxTime - minTime positive.
        if (maxValue == 0) maxValue = 1;
        if (maxTime <= minTime) {
            minTime = System.currentTimeMillis() - data.timePeriod.milliseconds;
            maxTime = System.currentTimeMillis();
        }

        // Couleurs
        int[] colors = {0xFF3498DB, 0xFFE74C3C, 0xFF2ECC71, 0xFFF39C12, 0xFF9B59B6, 0xFF1ABC9C};
        int colorIndex = 0;

        // Dessiner les courbes
        for (Map.Entry<String, List<DataPoint>> entry : graphData.entrySet()) {
            String speciesName = TelvaZaCommons.translateSpeciesId(entry.getKey());
            List<DataPoint> points = entry.getValue();
            // Colors cycle through six entries. The index advances before the empty-list check, so
            // a species with no points still takes a color and a legend slot.
            int color = colors[colorIndex % colors.length];
            colorIndex++;

            if (points.isEmpty()) continue;

            for (int i = 0; i < points.size(); i++) {
                DataPoint point = points.get(i);

                // Time maps linearly from [minTime, maxTime] onto [graphX, graphX + graphW],
                // computed in long before the cast. Values map from 0 at the bottom edge to
                // maxValue at the top. Example: graphH 100, maxValue 10 and value 4 give py =
                // graphY + 60.
                int px = graphX + (int) ((point.timestamp - minTime) * graphW / (maxTime - minTime));
                int py = graphY + graphH - (point.value * graphH / maxValue);

                // A 6×6 square marks the point, and its value is written 14 px above it, centred
                // on px.
                graphics.method_25294(px - 3, py - 3, px + 3, py + 3, color);

                String valueText = String.valueOf(point.value);
                int valueW = font.method_1727(valueText);
                graphics.method_51439(font, class_2561.method_43470(valueText), px - valueW / 2, py - 14, color, false);

                if (i < points.size() - 1) {
                    DataPoint nextPoint = points.get(i + 1);
                    int nextPx = graphX + (int) ((nextPoint.timestamp - minTime) * graphW / (maxTime - minTime));
                    int nextPy = graphY + graphH - (nextPoint.value * graphH / maxValue);
                    drawLine(graphics, px, py, nextPx, nextPy, color);
                }
            }

            // colorIndex was already incremented, so colorIndex - 1 is this series' slot; slots
            // are 110 px apart along the bottom row.
            int legendY = y + height - 15;
            int legendX = x + 10 + (colorIndex - 1) * 110;
            graphics.method_25294(legendX, legendY, legendX + 10, legendY + 10, color);
            graphics.method_51439(font, class_2561.method_43470(speciesName), legendX + 14, legendY + 1, 0xFFFFFFFF, false);
        }

        // Labels axe Y
        String maxLabel = String.valueOf(maxValue);
        // Only the ends of the y axis are labelled: maxValue at the top and 0 at the bottom, both
        // right-aligned 5 px left of the plot.
        graphics.method_51439(font, class_2561.method_43470(maxLabel), graphX - font.method_1727(maxLabel) - 5, graphY - 4, 0xFFFFFFFF, false);
        graphics.method_51439(font, class_2561.method_43470("0"), graphX - font.method_1727("0") - 5, graphY + graphH - 4, 0xFFFFFFFF, false);

        // Labels axe X
        int labelEvery = Math.max(1, data.timePeriod.intervals / 6);
        for (int i = 0; i <= data.timePeriod.intervals; i += labelEvery) {
            // Each label is the time at its grid line on the data span (minTime to maxTime), the
            // scale the points use, not the window start.
            String label = data.timePeriod.getIntervalLabel(0, minTime + (maxTime - minTime) * i / data.timePeriod.intervals);
            int labelX = graphX + (graphW * i / data.timePeriod.intervals);
            int labelW = font.method_1727(label);
            graphics.method_51439(font, class_2561.method_43470(label), labelX - labelW / 2, graphY + graphH + 5, 0xFFFFFFFF, false);
        }
    }

    /**
     * Integer Bresenham line: err tracks the distance from the ideal line, and each step moves x,
     * y or both, plotting one 1×1 rectangle per pixel including both endpoints. Example from (0,0)
     * to (3,1): dx 3, dy 1, err 2; the pixels plotted are (0,0), (1,0), (2,1) and (3,1).
     */
    private static void drawLine(class_332 graphics, int x1, int y1, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx - dy;

        while (true) {
            graphics.method_25294(x1, y1, x1 + 1, y1 + 1, color);
            if (x1 == x2 && y1 == y2) break;
            int e2 = 2 * err;
            if (e2 > -dy) { err -= dy; x1 += sx; }
            if (e2 < dx) { err += dx; y1 += sy; }
        }
    }

    /**
     * Exporte un graphique en PNG
     * @param data Les données du graphique
     * @param width Largeur de l'image
     * @param height Hauteur de l'image
     * @return Chemin du fichier créé, ou null en cas d'erreur
     */
    public static String exportGraph(GraphData data, int width, int height) {
        // Draws the chart again with Java2D into an offscreen image of the requested size instead
        // of copying the screen. Fonts, text offsets and the 60 px reserved for text rows differ
        // from renderGraph. Any exception, from creating the directory to writing the file, is
        // printed and turns into a null return.
        try {
            // The output folder is screenshots/telvaza_graphs under the path from
            // class_310.method_1551().field_1697. createDirectories also creates any missing
            // parents.
            Path outputDir = class_310.method_1551().field_1697.toPath()
                    .resolve("screenshots")
                    .resolve("telvaza_graphs");

            if (!Files.exists(outputDir)) {
                Files.createDirectories(outputDir);
            }

            // Créer l'image
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = image.createGraphics();
            
            // Anti-aliasing
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // Fond
            g2d.setColor(new Color(0x1A, 0x1A, 0x1A));
            g2d.fillRect(0, 0, width, height);

            // Header
            String periodLabel = data.timePeriod.getLabel();
            String modeLabel = data.displayMode.getLabel();
            String headerText = periodLabel + " - " + modeLabel;
            g2d.setFont(new Font("Arial", Font.BOLD, 14));
            g2d.setColor(Color.WHITE);
            g2d.drawString(headerText, 10, 22);

            // Liste des Pokemon
            String pokemonList = String.join(", ",
                    data.selectedSpecies.stream()
                            .map(TelvaZaCommons::translateSpeciesId)
                            .toList());
            g2d.setFont(new Font("Arial", Font.PLAIN, 12));
            g2d.setColor(new Color(0xCC, 0xCC, 0xCC));
            g2d.drawString(pokemonList, 10, 38);

            // Zone graphique
            int padding = 40;
            int graphX = padding;
            int graphY = padding + 40;
            int graphW = width - padding * 2;
            int graphH = height - padding * 2 - 60;

            // Fond du graphique
            g2d.setColor(Color.BLACK);
            g2d.fillRect(graphX, graphY, graphW, graphH);

            // Grille
            g2d.setColor(new Color(0x33, 0x33, 0x33));
            for (int i = 0; i <= 5; i++) {
                int lineY = graphY + (graphH * i / 5);
                g2d.drawLine(graphX, lineY, graphX + graphW, lineY);
            }

            for (int i = 0; i <= data.timePeriod.intervals; i++) {
                int lineX = graphX + (graphW * i / data.timePeriod.intervals);
                g2d.drawLine(lineX, graphY, lineX, graphY + graphH);
            }

            // Calcul des données
            Map<String, List<DataPoint>> graphData = data.getData();
            // Unlike renderGraph, an empty data map still produces a file with the header, the
            // species list and an empty grid, but no message.
            if (!graphData.isEmpty()) {
                long now = System.currentTimeMillis();
                long startTime = now - data.timePeriod.milliseconds;

                int maxValue = 0;
                long minTime = Long.MAX_VALUE;
                long maxTime = Long.MIN_VALUE;

                for (Map.Entry<String, List<DataPoint>> entry : graphData.entrySet()) {
                    for (DataPoint point : entry.getValue()) {
                        maxValue = Math.max(maxValue, point.value);
                        minTime = Math.min(minTime, point.timestamp);
                        maxTime = Math.max(maxTime, point.timestamp);
                    }
                }

                if (maxValue == 0) maxValue = 1;
                // The same fallback as renderGraph, so the x division never hits zero. Here the
                // window bounds come from startTime and now computed just above.
                if (maxTime <= minTime) {
                    minTime = startTime;
                    maxTime = now;
                }

                // Couleurs
                Color[] colors = {
                        new Color(0x34, 0x98, 0xDB),
                        new Color(0xE7, 0x4C, 0x3C),
                        new Color(0x2E, 0xCC, 0x71),
                        new Color(0xF3, 0x9C, 0x12),
                        new Color(0x9B, 0x59, 0xB6),
                        new Color(0x1A, 0xBC, 0x9C)
                };
                int colorIndex = 0;

                g2d.setFont(new Font("Arial", Font.PLAIN, 11));
                
                // Dessiner les courbes
                for (Map.Entry<String, List<DataPoint>> entry : graphData.entrySet()) {
                    String speciesName = TelvaZaCommons.translateSpeciesId(entry.getKey());
                    List<DataPoint> points = entry.getValue();
                    Color color = colors[colorIndex % colors.length];

                    if (!points.isEmpty()) {
                        // Points et lignes
                        for (int i = 0; i < points.size(); i++) {
                            DataPoint point = points.get(i);

                            int px = graphX + (int) ((point.timestamp - minTime) * graphW / (maxTime - minTime));
                            int py = graphY + graphH - (point.value * graphH / maxValue);

                            // Point
                            g2d.setColor(color);
                            g2d.fillOval(px - 3, py - 3, 6, 6);

                            // Valeur
                            g2d.setColor(color);
                            String valueText = String.valueOf(point.value);
                            FontMetrics fm = g2d.getFontMetrics();
                            int textWidth = fm.stringWidth(valueText);
                            g2d.drawString(valueText, px - textWidth / 2, py - 6);

                            // Ligne vers le prochain point
                            if (i < points.size() - 1) {
                                DataPoint nextPoint = points.get(i + 1);
                                int nextPx = graphX + (int) ((nextPoint.timestamp - minTime) * graphW / (maxTime - minTime));
                                int nextPy = graphY + graphH - (nextPoint.value * graphH / maxValue);
                                g2d.setStroke(new BasicStroke(2.0f));
                                g2d.drawLine(px, py, nextPx, nextPy);
                            }
                        }
                    }

                    // Légende
                    int legendY = height - 22;
                    int legendX = 15 + (colorIndex * 120);
                    g2d.setColor(color);
                    g2d.fillRect(legendX, legendY, 12, 12);
                    g2d.setColor(Color.WHITE);
                    g2d.drawString(speciesName, legendX + 16, legendY + 10);
                    colorIndex++;
                }

                // Labels axes
                g2d.setColor(Color.WHITE);
                g2d.setFont(new Font("Arial", Font.PLAIN, 10));
                
                // Axe Y
                String maxLabel = String.valueOf(maxValue);
                // The y labels use fixed offsets from the plot edge rather than measured text
                // widths.
                g2d.drawString(maxLabel, graphX - 25, graphY + 5);
                g2d.drawString("0", graphX - 10, graphY + graphH + 5);

                // Axe X
                int labelEvery = Math.max(1, data.timePeriod.intervals / 6);
                for (int i = 0; i <= data.timePeriod.intervals; i += labelEvery) {
                    String label = data.timePeriod.getIntervalLabel(0, minTime + (maxTime - minTime) * i / data.timePeriod.intervals);
                    int labelX = graphX + (graphW * i / data.timePeriod.intervals);
                    FontMetrics fm = g2d.getFontMetrics();
                    int textWidth = fm.stringWidth(label);
                    g2d.drawString(label, labelX - textWidth / 2, graphY + graphH + 15);
                }
            }

            // The Graphics2D is released before writing; the BufferedImage keeps the drawn pixels.
            g2d.dispose();

            // Sauvegarder
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String filename = "graph_" + sdf.format(new Date()) + ".png";
            Path outputFile = outputDir.resolve(filename);
            
            ImageIO.write(image, "PNG", outputFile.toFile());

            return outputFile.toString();
        } catch (Exception e) {
            System.err.println("[TelvaZa] Erreur export: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
}
