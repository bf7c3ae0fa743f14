/*
 * Draws one team slot as a clickable card: a 3D model preview on the left, a header with name,
 * form, gender, level and shiny star, and optional nature, ability and item lines, plus pencil and
 * grip buttons in the top-right corner. Each frame reads team.slots at the card's index.
 * ensureModel rebuilds the cached ModelWidget only when one of its recorded keys changes, and
 * disposeModel clears it. The grip rectangle is stored during drawing and read by the click
 * handler, so grip hits depend on an earlier render. Clicks start a drag on TeamBuilderScreen,
 * open TeamSlotEditorScreen, or open TeamSlotInfoScreen.
 */
package com.telvaza.client.ui.team;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.telvaza.client.ui.TeamBuilderScreen;
import com.telvaza.client.ui.TeamSlotInfoScreen;
import com.telvaza.team.data.Team;
import com.telvaza.team.data.TeamRepository;
import com.telvaza.team.data.TeamSlot;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_6382;
import net.minecraft.class_7923;

/**
 * The card holds no copy of the slot, so edits made to team.slots appear on the next frame.
 */
public class TeamSlotCard extends class_339 {
    /**
     * Both drawing and clicking look up team.slots at this index.
     */
    private final int index;
    private final Team team;

    // Top-right edit button hit area
    private int editX, editY, editW, editH;
    // Top-right grip hit area (drag handle)
    private int gripX, gripY, gripW, gripH;

    // === 3D model caching ===
    private ModelWidget modelWidget;
    private RenderablePokemon modelPokemon;
    /**
     * These cache keys are compared in ensureModel. The null and -1 starting values make sure the
     * first call builds a widget.
     */
    private String lastSpeciesId = null;
    private int lastPreview = -1;
    private boolean lastShiny = false;
    private String lastFormAspect = "";
    private int lastGuiScale = -1;

    /**
     * Null-safe trim, so a whitespace-only nature, ability or item id counts as absent: "  "
     * becomes "".
     */
    private static String nz(String s){ return s == null ? "" : s.trim(); }

    /**
     * Defaults span the whole int range, so without setClip every card draws.
     */
    private int clipTop = Integer.MIN_VALUE; // top-most Y visible within scrollable area
    private int clipBottom = Integer.MAX_VALUE; // bottom-most Y visible within scrollable area

    /**
     * A card that is only partly inside [top, bottom] is still drawn in full; only cards wholly
     * outside are skipped.
     */
    public void setClip(int top, int bottom) {
        this.clipTop = top;
        this.clipBottom = bottom;
    }

    public TeamSlotCard(int x, int y, int w, int h, int index, Team team) {
        super(x, y, w, h, class_2561.method_43473());
        this.index = index;
        this.team = team;
    }

    /**
     * Returns s unchanged if it fits. Otherwise it trims to maxW minus the ellipsis width and
     * appends "…". For example, with maxW 50 and a 4px ellipsis, the text is cut to 46px.
     * Math.max(0, …) stops a negative width when maxW is narrower than the ellipsis.
     */
    private static String ellipsize(class_327 font, String s, int maxW){
        if (s == null) return "";
        if (font.method_1727(s) <= maxW) return s;
        String cut = font.method_27523(s, Math.max(0, maxW - font.method_1727("…")));
        return cut + "…";
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        int x = this.method_46426(), y = this.method_46427(), h = this.method_25364(), w = this.method_25368();
        // Returning here also skips ensureModel, so an off-screen card keeps its cached model.
        if (y + h < clipTop || y > clipBottom) return; // fully outside visible track; avoid drawing over controls
        // Card background
        g.method_25294(x, y, x + w, y + h, 0xAA000000);
        g.method_49601(x, y, w, h, 0xFFFFFFFF);

        class_327 font = class_310.method_1551().field_1772;
        TeamSlot s = team.slots.get(index);

        // --- 3D model preview on the left ---
        int preview = Math.max(40, Math.min(64, h - 12));
        int px = x + 8, py = y + (h - preview) / 2;

        if (s.speciesId != null && !s.speciesId.isBlank()) {
            // Build or update the ModelWidget for the current slot
            ensureModel(px, py, preview, s);
            // ensureModel leaves the widget null when the species can't be resolved; the text
            // lines are still drawn.
            if (modelWidget != null) {
                // Bounds are set every frame so a card that moved (scroll or drag) keeps its model
                // aligned.
                modelWidget.method_46421(px);
                modelWidget.method_46419(py);
                modelWidget.method_25358(preview);
                modelWidget.method_53533(preview);
                // Render Cobblemon's 3D model
                modelWidget.method_25394(g, mouseX, mouseY, delta);
            }

            int rx = px + preview + 8;
            // Width left for the header after the preview, minus 60px for the top-right buttons
            // (pencil and grip take up to 56px from the right edge).
            int nameW = w - (rx - x) - 60; // leave room for the edit button

            String baseName = translateSpeciesId(s.speciesId);
            // Capitalizes only the first letter: "alola" becomes " (Alola)".
            String form = (s.formId != null && !s.formId.isBlank()) ? (" (" + s.formId.substring(0,1).toUpperCase() + s.formId.substring(1) + ")") : "";

            // Line 1: Name (Form) ♀/♂  Lv. X ★ (if shiny)
            String shiny = s.shiny ? " ★" : "";
            String gender = genderSymbol(s);
            // Example result: "Vulpix (Alola) ♀  Lv.50 ★".
            String head = baseName + form + (gender.isEmpty() ? "" : (" " + gender)) + "  Lv." + s.level + shiny;
            g.method_51433(font, ellipsize(font, head, nameW), rx, y + 6, 0xFFFFFF, false);

            // Lines 2..4: Nature / Ability / Object (translated), with ellipsis if needed
            int lineH = 11;
            // Starts 12px below the header. Each present field advances by lineH, so a missing
            // field leaves no gap.
            int ty = y + 6 + 12;
            // Only 12px is reserved on the right here, unlike the 60px kept for the header.
            int lineW = Math.max(0, w - (rx - x) - 12);
            if (!nz(s.natureId).isEmpty()) {
                String txt = class_2561.method_43469("ui.team.prev.nature", translateNatureId(s.natureId)).getString();
                g.method_51433(font, ellipsize(font, txt, lineW), rx, ty, 0xCCCCCC, false);
                ty += lineH;
            }
            if (!nz(s.abilityId).isEmpty()) {
                // Uses trAbility, which also strips an h: or m: prefix and maps hyphens before the
                // lookup.
                String txt = class_2561.method_43469("ui.team.prev.ability", trAbility(s.abilityId)).getString();
                g.method_51433(font, ellipsize(font, txt, lineW), rx, ty, 0xCCCCCC, false);
                ty += lineH;
            }
            // This is the last line, so ty is not advanced.
            if (!nz(s.itemId).isEmpty()) {
                String txt = class_2561.method_43469("ui.team.prev.object", translateItemId(s.itemId)).getString();
                g.method_51433(font, ellipsize(font, txt, lineW), rx, ty, 0xCCCCCC, false);
            }
        } else {
            // Empty slot prompt
            disposeModel();
            g.method_51439(font, class_2561.method_43471("ui.team.slot.add"), x + 8, y + 8, 0xFFFFFF, false);
        }

        // --- Top-right buttons ---
        // Edit (pencil)
        int editSize = Math.max(14, Math.min(22, h - 12));
        editW = editSize; editH = editSize;
        editX = x + w - editW - 8; editY = y + 6;
        g.method_25294(editX, editY, editX + editW, editY + editH, 0xFF202020);
        g.method_49601(editX, editY, editW, editH, 0xFFFFFFFF);
        String pencil = "✎";
        g.method_51433(font, pencil, editX + (editW - font.method_1727(pencil)) / 2, editY + (editH - 8) / 2, 0xFFFFFF, false);

        // Grip (drag handle) to the LEFT of the pencil
        gripW = editW; gripH = editH;
        // The grip sits 4px left of the pencil. With editSize 22 the pair spans 8 + 22 + 4 + 22 =
        // 56px from the right edge, inside the 60px the header leaves free.
        gripX = editX - 4 - gripW; // 4px gap
        gripY = editY;
        g.method_25294(gripX, gripY, gripX + gripW, gripY + gripH, 0xFF202020);
        g.method_49601(gripX, gripY, gripW, gripH, 0xFFFFFFFF);
        String gripIcon = "≡";
        g.method_51433(font, gripIcon, gripX + (gripW - font.method_1727(gripIcon)) / 2, gripY + (gripH - 8) / 2, 0xFFFFFF, false);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Returns false when either widget flag is off, leaving the click for other widgets.
        if (!field_22764 || !field_22763) return false;
        if (!method_25405(mx, my)) return false;

        class_310 mc = class_310.method_1551();
        // The current screen is handed to the editor and info screens so they have a screen to
        // return to.
        class_437 parent = mc.field_1755;
        TeamSlot s = team.slots.get(index);

        // Check hit on grip first to start drag
        boolean inGrip = mx >= gripX && mx <= gripX + gripW && my >= gripY && my <= gripY + gripH;
        // Only the left button starts a drag, and only on TeamBuilderScreen. Other cases fall
        // through to the edit and info checks.
        if (inGrip && button == 0) {
            if (parent instanceof TeamBuilderScreen p) {
                p.onCardGripMouseDown(this.index, mx, my);
                return true;
            }
        }

        // Check hit on pencil
        int editSize = Math.max(14, Math.min(22, this.method_25364() - 12));
        int ex = this.method_46426() + this.method_25368() - editSize - 8;
        int ey = this.method_46427() + 6;

        boolean inEdit = mx >= ex && mx <= ex + editSize && my >= ey && my <= ey + editSize;
        if (inEdit) {
            // Open editor; on close, if from TeamBuilderScreen notify to reflect changes
            mc.method_1507(new TeamSlotEditorScreen(parent, team, index, () -> {
                if (parent instanceof TeamBuilderScreen p) {
                    p.onEditorApplied();
                } else {
                    // Fallback: ensure persisted
                    try { TeamRepository.saveCurrent(team); } catch (Exception ignored) {}
                }
            }));
            return true;
        }

        // Default: open slot info view if non-empty
        if (s.speciesId != null && !s.speciesId.isBlank()) {
            mc.method_1507(new TeamSlotInfoScreen(parent, team, index));
        }
        return true;
    }

    /**
     * Exact tokens are checked first, including "1" for ♂ and "0" for ♀. Prefix and substring
     * checks follow as a fallback. Input that matches nothing yields "" and adds no symbol to the
     * header.
     */
    private static String genderSymbol(TeamSlot s){
        if (s == null) return "";
        String g = s.getGender().toLowerCase(Locale.ROOT);
        if (g.equals("male") || g.equals("m") || g.equals("1")) return "♂";
        if (g.equals("female") || g.equals("f") || g.equals("0")) return "♀";
        if (g.equals("genderless") || g.equals("none") || g.equals("n") || g.equals("—") || g.equals("-")) return "—";
        // unknown
        if (g.startsWith("m")) return "♂";
        if (g.startsWith("f")) return "♀";
        if (g.contains("genderless")) return "—";
        return "";
    }

    @Override
    protected void method_47399(class_6382 builder) {
        this.method_37021(builder);
    }

    // === Helpers ===
    private static String translateSpeciesId(String id) {
        // Use the species translated name
        class_2960 rl = id.contains(":") ? class_2960.method_12829(id) : class_2960.method_60655("cobblemon", id);
        if (rl == null) return id;
        var sp = PokemonSpecies.getByIdentifier(rl);
        if (sp == null) return id;
        return sp.getTranslatedName().getString();
    }

    /**
     * Parses the id the same way as translateSpeciesId but returns the Species, or null when the
     * input is blank, unparsable or unknown.
     */
    private static Species speciesFromAnyId(String input){
        if (input == null || input.isBlank()) return null;
        class_2960 rl = input.contains(":") ? class_2960.method_12829(input) : class_2960.method_60655("cobblemon", input);
        if (rl == null) return null;
        return PokemonSpecies.getByIdentifier(rl);
    }

    /**
     * Tries three language keys in order and returns the first present. Otherwise it title-cases
     * the underscore parts: "soul_heart" becomes "Soul Heart".
     */
    private static String translateAbilityId(String raw){
        if (raw == null || raw.isBlank()) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        var lang = class_2477.method_10517();
        String[] keys = new String[]{
            "ability.cobblemon." + id,
            "cobblemon.ability." + id,
            "ability.cobblemon." + id + ".name"
        };
        for (String k : keys){ if (lang.method_4678(k)) return class_2561.method_43471(k).getString(); }
        // fallback: prettify
        String[] parts = id.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts){ if (!p.isEmpty()) sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' '); }
        return sb.toString().trim();
    }

    /**
     * Lowercases, maps spaces and hyphens to underscores, and strips an h: or m: prefix:
     * "H:Alola-Form" becomes "alola_form".
     */
    private static String normalizeId(String raw){
        if (raw == null) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT);
        id = id.replace(' ', '_').replace('-', '_');
        // Strip an h: or m: prefix, keep base form only
        if (id.startsWith("h:") || id.startsWith("m:")) id = id.substring(2);
        return id;
    }

    /**
     * Regional aliases add both spellings so either can match the model's aspects: "Hisuian" adds
     * "hisuian" and "hisui". Any other form is added as its normalized id.
     */
    private static void addAspectsForForm(String rawForm, Set<String> aspectsOut){
        if (rawForm == null) return;
        String f = normalizeId(rawForm);
        if (f.isEmpty()) return;
        // Map a few common regional aliases to canonical aspects
        switch (f) {
            case "alola", "alolan" -> { aspectsOut.add("alolan"); aspectsOut.add("alola"); }
            case "galar", "galarian" -> { aspectsOut.add("galarian"); aspectsOut.add("galar"); }
            case "hisui", "hisuian", "hisuan" -> { aspectsOut.add("hisuian"); aspectsOut.add("hisui"); }
            case "paldea", "paldean" -> { aspectsOut.add("paldean"); aspectsOut.add("paldea"); }
            default -> { aspectsOut.add(f); }
        }
    }

    /**
     * Uses the same key order and title-case fallback as translateAbilityId, with nature keys
     * instead.
     */
    private static String translateNatureId(String raw){
        if (raw == null || raw.isBlank()) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        var lang = class_2477.method_10517();
        String[] keys = new String[]{
            "nature.cobblemon." + id,
            "cobblemon.nature." + id,
            "nature.cobblemon." + id + ".name"
        };
        for (String k : keys){ if (lang.method_4678(k)) return class_2561.method_43471(k).getString(); }
        // Fallback: prettify words
        String[] parts = id.split("_");
        StringBuilder sb = new StringBuilder();
        for (String p : parts){ if (!p.isEmpty()) sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)).append(' '); }
        return sb.toString().trim();
    }

    private static String translateItemId(String raw){
        if (raw == null || raw.isBlank()) return "";
        // A bare id defaults to the minecraft namespace. If parsing or the registry lookup fails,
        // the raw id is returned unchanged.
        class_2960 rl = raw.contains(":") ? class_2960.method_12829(raw) : class_2960.method_60655("minecraft", raw);
        if (rl != null){
            class_1792 it = class_7923.field_41178.method_17966(rl).orElse(null);
            if (it != null){ return it.method_7848().getString(); }
        }
        return raw;
    }

    // === 3D model helpers ===
    private void ensureModel(int px, int py, int preview, TeamSlot s) {
        if (s.speciesId == null || s.speciesId.isBlank()) { disposeModel(); return; }
        // Determine properties we keep in the widget
        String id = s.speciesId;
        boolean shiny = s.shiny;
        String formNow = s.formId == null ? "" : s.formId;
        Set<String> formAspects = new LinkedHashSet<>();
        addAspectsForForm(formNow, formAspects);
        // The alphabetically first aspect serves as the cache key. "alola" and "alolan" both
        // produce {"alolan", "alola"} and key "alola", so switching between the aliases does not
        // rebuild the model.
        String aspectKeyNow = formAspects.stream().sorted().findFirst().orElse("");
        // The window's GUI scale is rounded and kept at 1 or more.
        int guiScale = (int)Math.max(1, Math.round(class_310.method_1551().method_22683().method_4495()));
        // Pick a margin that grows with the GUI scale
        float marginFrac = guiScale >= 4 ? 0.18f : (guiScale == 3 ? 0.16f : 0.14f);
        float inner = Math.max(8f, preview * (1f - 2f * marginFrac));
        // Example: preview 48 at GUI scale 2 gives inner 48 × 0.72 = 34.56, so scale ≈ 1.33.
        // Preview 64 at scale 4 gives 40.96 / 26 ≈ 1.58. The next line clamps the result to [0.85,
        // 2.8].
        float scale = inner / 26f; // base target extent in GUI units (model footprints differ per species)
        scale = Math.max(0.85f, Math.min(2.8f, scale));
        // Example: preview 48 at GUI scale 2 gives -(48 × 0.055) / 2 = -1.32.
        double yOffset = -(preview * 0.055) / guiScale; // slightly upward, scale with GUI scale
        float rotY = 25f; // default facing-left diagonal

        boolean needNew = modelWidget == null || !id.equals(lastSpeciesId) || lastPreview != preview || lastShiny != shiny
            || !Objects.equals(lastFormAspect, aspectKeyNow) || lastGuiScale != guiScale;

        if (needNew) {
            var species = speciesFromAnyId(id);
            // lastSpeciesId is cleared here, so an unknown species is looked up again on every
            // frame.
            if (species == null) { disposeModel(); return; }
            // Build aspects set: include 'shiny' and normalized form aspect
            Set<String> aspects = new LinkedHashSet<>();
            // Shiny is added before the form aspects. It is not part of aspectKeyNow, but
            // lastShiny covers it.
            if (shiny) aspects.add("shiny");
            addAspectsForForm(formNow, aspects);
            modelPokemon = new RenderablePokemon(species, aspects, class_1799.field_8037);
            // Create widget with native scaling and diagonal orientation
            modelWidget = new ModelWidget(px, py, preview, preview, modelPokemon, scale, rotY, yOffset, false, false);
            // Keys are recorded only after a successful build, so a failed build is retried.
            lastSpeciesId = id; lastPreview = preview; lastShiny = shiny; lastFormAspect = aspectKeyNow; lastGuiScale = guiScale;
        } else {
            // Update position/size
            modelWidget.method_46421(px);
            modelWidget.method_46419(py);
            modelWidget.method_25358(preview);
            modelWidget.method_53533(preview);
        }
    }

    /**
     * lastGuiScale is not reset, but a null modelWidget alone forces the next ensureModel call to
     * rebuild.
     */
    private void disposeModel() {
        modelWidget = null;
        modelPokemon = null;
        lastSpeciesId = null;
        lastPreview = -1;
        lastShiny = false;
        lastFormAspect = "";
    }

    /**
     * Gives the same result as normalizeId, including hyphen mapping and h:/m: prefix stripping.
     */
    private static String normAbilityId(String raw){
        if (raw == null) return "";
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ','_').replace('-','_');
        // Strip an h: or m: prefix. Keep base id.
        if (id.startsWith("h:") || id.startsWith("m:")) id = id.substring(2);
        return id;
    }
    /**
     * Checks four language keys, adding "cobblemon.ability.<id>.name" to translateAbilityId's
     * three. The fallback joins parts with single spaces: "h:soul-heart" becomes "soul_heart" and
     * then "Soul Heart". Blank input gives "" unless a matching key exists.
     */
    private static String trAbility(String raw){
        String id = normAbilityId(raw);
        var lang = class_2477.method_10517();
        String[] keys = new String[]{
            "ability.cobblemon."+id,
            "cobblemon.ability."+id,
            "ability.cobblemon."+id+".name",
            "cobblemon.ability."+id+".name"
        };
        for (String k : keys){ if (lang.method_4678(k)) return class_2561.method_43471(k).getString(); }
        // fallback prettify: "intimidate" → "Intimidate", "soul_heart" → "Soul Heart"
        return Arrays.stream(id.split("_"))
            .map(s -> s.isEmpty()?s:(Character.toUpperCase(s.charAt(0))+s.substring(1)))
            .collect(Collectors.joining(" "));
    }
}
