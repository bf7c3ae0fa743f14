/*
 * Builds, on every frame, a read-only panel for the team slot at index: a title line, then nature,
 * ability, item and moves lines, then a six-row stats table. Each frame reads the slot afresh from
 * team.slots, takes base stats from the species JSON in TropiIndex, turns the nature into per-stat
 * multipliers and passes everything to StatsCalculator.compute. init must run before any drawing,
 * since it sets the panel bounds that every draw call uses and adds the back button that returns
 * to parent.
 */
package com.telvaza.client.ui;

import com.google.gson.JsonObject;
import com.telvaza.client.ui.team.TeamSlotEditorScreen;
import com.telvaza.client.ui.team.data.EVYieldHelper;
import com.telvaza.data.TropiIndex;
import com.telvaza.team.calc.StatsCalculator;
import com.telvaza.team.data.Team;
import com.telvaza.team.data.TeamSlot;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Read-only view of one team slot: what the editor sets, translated by the editor's helpers, and
 * per stat the base value, IV, EV, the stat StatsCalculator gives, and the species that yield
 * that stat's EVs.
 */
public class TeamSlotInfoScreen extends class_437 {
    private static final class_2960 TEX_MAIN = class_2960.method_60655("telvaza", "textures/gui/main_panel.png");
    /**
     * Short stat keys: they build the stat label keys, locate the nature's raised and lowered
     * stats and, upper-cased, query EV yields.
     */
    private static final String[] STAT_KEYS = {"hp", "atk", "def", "spa", "spd", "spe"};
    // Keys of each stat in a species' baseStats, in STAT_KEYS order.
    private static final String[] BASE_KEYS = {"hp", "attack", "defence", "special_attack", "special_defence", "speed"};

    private final class_437 parent;
    private final Team team;
    private final int index;
    /**
     * Panel bounds, set in init and read by every draw call.
     */
    private int mainX, mainY, mainW, mainH;

    public TeamSlotInfoScreen(class_437 parent, Team team, int index) {
        super(class_2561.method_43471("ui.team.info.title"));
        this.parent = parent; this.team = team; this.index = index;
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 g, int mx, int my, float delta) { /* no dim */ }

    @Override
    protected void method_25426() {
        // The panel is at most 520 by 300, keeps an 8-pixel margin on smaller screens and is
        // centred: a 400-wide screen gives mainW 384 and mainX 8.
        mainW = Math.min(520, field_22789 - 16);
        mainH = Math.min(300, field_22790 - 16);
        mainX = (field_22789 - mainW) / 2;
        mainY = (field_22790 - mainH) / 2;
        // The back button's right edge sits 16 pixels inside the panel and its bottom 6 pixels
        // above the panel's bottom.
        method_37063(class_4185.method_46430(class_2561.method_43471("telvaza.ui.back"), b -> method_25419())
                .method_46434(mainX + mainW - 76, mainY + mainH - 26, 60, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The texture size is passed as the panel size, so the whole image covers the panel
        // whatever its size.
        g.method_25290(TEX_MAIN, mainX, mainY, 0, 0, mainW, mainH, mainW, mainH);
        g.method_51439(field_22793, field_22785, mainX + 16, mainY + 10, 0xFFFFFF, false);
        // Read on each frame, so edits to the slot show at once; index must be within team.slots
        // or get throws.
        TeamSlot s = team.slots.get(index);
        int x = mainX + 16, y = mainY + 24, w = mainW - 32;

        String form = s.formId == null || s.formId.isBlank() ? "" : " (" + TeamSlotEditorScreen.beautify(s.formId) + ")";
        // Unknown or empty genders get no mark.
        String gender = switch (s.getGender().toLowerCase(Locale.ROOT)) {
            case "male" -> " ♂"; case "female" -> " ♀"; case "genderless" -> " —"; default -> ""; };
        line(g, TeamSlotEditorScreen.translateSpeciesId(s.speciesId) + form + gender + "  Lv." + s.level + (s.shiny ? " ★" : ""), x, y, 0xFFFFFF);

        // The stats the nature raises and lowers (none for a neutral one), as the editor has them.
        String[] pair = TeamSlotEditorScreen.NATURE_EFFECTS.get(TeamSlotEditorScreen.normalizeId(s.natureId));
        // Positions of the raised and lowered stat in STAT_KEYS; both stay -1 when the nature has
        // no entry.
        int up = pair == null ? -1 : List.of(STAT_KEYS).indexOf(pair[0]), down = pair == null ? -1 : List.of(STAT_KEYS).indexOf(pair[1]);
        class_2561 effect = TeamSlotEditorScreen.natureEffectText(s.natureId);
        line(g, class_2561.method_43469("ui.team.prev.nature", TeamSlotEditorScreen.translateNatureId(s.natureId)).getString()
                + "  " + effect.getString(), x, y += 12, 0xCCCCCC);
        line(g, class_2561.method_43469("ui.team.prev.ability", TeamSlotEditorScreen.translateAbilityId(s.abilityId)).getString(), x, y += 11, 0xCCCCCC);
        line(g, class_2561.method_43469("ui.team.prev.object", TeamSlotEditorScreen.translateItemId(s.itemId)).getString(), x, y += 11, 0xCCCCCC);
        // Empty or null move slots are skipped, so four slots holding two moves give just two
        // translated names.
        String moves = s.moves.stream().filter(m -> m != null && !m.isBlank())
                .map(TeamSlotEditorScreen::translateMoveId).collect(Collectors.joining(", "));
        line(g, class_2561.method_43471("ui.team.info.moves").getString() + " " + moves, x, y += 11, 0xCCCCCC);

        // Stats table: base, IV, EV, the computed stat, then the EV sources in what width is left.
        int[] base = new int[6];
        // With no species id, no index entry or no baseStats object, bs is null and every base
        // stat stays 0.
        JsonObject bs = s.speciesId == null ? null : TropiIndex.INSTANCE.getSpecies(s.speciesId)
                .filter(js -> js.has("baseStats") && js.get("baseStats").isJsonObject())
                .map(js -> js.getAsJsonObject("baseStats")).orElse(null);
        for (int i = 0; i < 6; i++) if (bs != null && bs.has(BASE_KEYS[i])) base[i] = bs.get(BASE_KEYS[i]).getAsInt();
        int[] iv = {s.ivs.hp, s.ivs.atk, s.ivs.def, s.ivs.spa, s.ivs.spd, s.ivs.spe};
        int[] ev = {s.evs.hp, s.evs.atk, s.evs.def, s.evs.spa, s.evs.spd, s.evs.spe};
        // Nature multipliers in STAT_KEYS order; they stay 1 when up equals down, which covers a
        // missing entry where both are -1.
        float[] mul = {1f, 1f, 1f, 1f, 1f, 1f};
        if (up != down) { mul[up] = 1.1f; mul[down] = 0.9f; }
        // Only mul[1] to mul[5] are passed: HP takes no multiplier, so a nature never changes it.
        StatsCalculator.Result r = StatsCalculator.compute(base[0], base[1], base[2], base[3], base[4], base[5], s.level,
                iv[0], iv[1], iv[2], iv[3], iv[4], iv[5], ev[0], ev[1], ev[2], ev[3], ev[4], ev[5],
                mul[1], mul[2], mul[3], mul[4], mul[5]);
        int[] stat = {r.hp(), r.atk(), r.def(), r.spa(), r.spd(), r.spe()};

        // Column x offsets for label, base, IV, EV and stat, then the sources from 192 on.
        int[] col = {x, x + 60, x + 96, x + 126, x + 156, x + 192};
        String[] head = {"", "base", "iv", "ev", "stat", "ev_sources"};
        y += 16;
        // The label column has no heading; the others use keys such as ui.team.info.base.
        for (int c = 0; c < head.length; c++)
            if (!head[c].isEmpty()) g.method_51439(field_22793, class_2561.method_43471("ui.team.info." + head[c]), col[c], y, 0xAAAAAA, false);
        for (int i = 0; i < 6; i++) {
            y += 11;
            // The raised stat is light red and the lowered one light blue, only when the nature
            // changes two different stats; the computed stat value takes the same colour.
            int color = i == up && up != down ? 0xFF8888 : i == down && up != down ? 0x8888FF : 0xFFFFFF;
            g.method_51439(field_22793, class_2561.method_43471("ui.team.stat." + STAT_KEYS[i]), col[0], y, color, false);
            int[] v = {base[i], iv[i], ev[i], stat[i]};
            for (int c = 0; c < 4; c++) g.method_51433(field_22793, String.valueOf(v[c]), col[c + 1], y, c == 3 ? color : 0xCCCCCC, false);
            // The species EVYieldHelper lists for this stat, queried with the upper-cased key (for
            // example "SPA"), each shown as its name and "+amount".
            String src = EVYieldHelper.getPokemonForEVStat(STAT_KEYS[i].toUpperCase(Locale.ROOT)).stream()
                    .map(e -> e.displayName() + " +" + e.amount()).collect(Collectors.joining(", "));
            // The sources are cut at the panel's inner right edge: with mainW 520, w is 488 and
            // maxW is 488 - 192 = 296.
            line(g, src, col[5], y, 0xAAAAAA, x + w - col[5]);
        }

        // Drawn last so the back button sits over the panel.
        super.method_25394(g, mouseX, mouseY, delta);
    }

    /**
     * By default text may use the whole inner width of the panel.
     */
    private void line(class_332 g, String text, int x, int y, int color) { line(g, text, x, y, color, mainW - 32); }

    /** Draws text cut to maxW with "…" when it does not fit. */
    private void line(class_332 g, String text, int x, int y, int color, int maxW) {
        // The text is trimmed to maxW less the ellipsis width, so text plus "…" still fits;
        // Math.max keeps that width from going below 0.
        if (field_22793.method_1727(text) > maxW) text = field_22793.method_27523(text, Math.max(0, maxW - field_22793.method_1727("…"))) + "…";
        g.method_51433(field_22793, text, x, y, color, false);
    }
}
