/*
 * Runs a full-screen editor for one slot of a Team: text fields, cycling buttons, an IV/EV grid
 * and a 3D model preview, all filled from the TeamSlot when the screen opens. Species-specific
 * option lists (moves, abilities, items, natures, forms) come from TropiIndex species JSON and the
 * item registry. They feed both the live suggestion popups and the label-to-id resolution done on
 * Apply. Each species edit rebuilds the gender and form buttons and recomputes the lists, and each
 * form change recomputes them and clears entries that no longer resolve. Every frame re-runs
 * layout and widget positioning before drawing. Popups share the open and bounds maps, which are
 * always cleared together.
 */
package com.telvaza.client.ui.team;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.data.TropiIndex;
import com.telvaza.search.FuzzySpeciesResolver;
import com.telvaza.team.data.Team;
import com.telvaza.team.data.TeamRepository;
import com.telvaza.team.data.TeamSlot;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5251;
import net.minecraft.class_5676;
import net.minecraft.class_6862;
import net.minecraft.class_7919;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Edits stay in the widgets until Apply, which writes them into the TeamSlot object at slotIndex
 * and may reorder team.slots. Cancel and ESC go back to the parent screen without writing
 * anything.
 */
public class TeamSlotEditorScreen extends class_437 {
    /**
     * Screen shown again by close(), whether the edit was applied, deleted or cancelled.
     */
    private final class_437 parent;

    // --- Layout ---
    private static final class_2960 TEX_MAIN = class_2960.method_60655("telvaza", "textures/gui/main_panel.png");
    /**
     * layout() multiplies the usable height by this and then clamps it. For example, a usable
     * height of 524 gives 393, which already lies inside the min/max bounds.
     */
    private static final float DEFAULT_MAIN_H_PCT = 0.75f; // ideal main panel height, as a share of usable height

    /**
     * layout() clamps the panel width to this range. For example, at GUI scale 2 with a usable
     * width of 944 and a ratio of 0.54, the width is 509.
     */
    private static final int MIN_MAIN_W = 380, MAX_MAIN_W = 720;
    /**
     * The height never goes below MIN_MAIN_H, even when the window is smaller, because clamp()
     * applies the lower bound last.
     */
    private static final int MIN_MAIN_H = 300, MAX_MAIN_H_CLAMP = 640;

    private static final class_6862<class_1792> HELD_ITEMS_TAG =
            class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("cobblemon", "held_items"));
    /**
     * The panel rectangle is recomputed by layout() in init and on every frame. All widget
     * positions, the popup limits and the scissor rectangle are derived from it.
     */
    private int mainX, mainY, mainW, mainH;

    // --- Data ---
    private final Team team;
    /**
     * Index into team.slots at the time the screen opened. Apply may move the slot elsewhere,
     * after which this index no longer points at it.
     */
    private final int slotIndex;
    /**
     * Run after Apply and after Delete, just before closing. It may be null, and both callers
     * check for that.
     */
    private final Runnable onApply;

    // Model preview
    private boolean lastShiny = false;

    // --- Widgets ---
    private class_342 speciesBox, levelBox, natureBox, abilityBox, itemBox, move1, move2, move3, move4;
    private class_5676<Boolean> shinyBtn;
    private class_5676<String> genderBtn;
    /**
     * Offers 1 to 6 in one-based form. Apply subtracts one and moves the slot only if the result
     * fits inside team.slots.
     */
    private class_5676<Integer> posBtn;
    private class_4185 applyBtn, cancelBtn, deleteBtn;

    // Picks / extras
    private class_342 happinessBox;
    private String chosenGender = "";
    /**
     * Both arrays are indexed in STAT_KEYS order and are filled in init. repositionWidgets lays
     * them out as matching IV and EV cells.
     */
    private final class_342[] evBoxes = new class_342[6];
    private final class_342[] ivBoxes = new class_342[6];
    /**
     * This order must match the hp..spe copies in setLocalizedValuesFromSlot and onApplyClicked.
     * It also forms the suffix of the per-stat placeholder and tooltip translation keys.
     */
    private static final String[] STAT_KEYS = {"hp","atk","def","spa","spd","spe"};

    // Model preview widget
    private ModelWidget modelWidget;
    /**
     * The renderable drawn by modelWidget. ensureModel rebuilds it whenever the shiny flag or the
     * form aspects change.
     */
    private RenderablePokemon modelPokemon;
    /**
     * These two values form ensureModel's cache key together with lastFormAspect. A lastPreview of
     * -1 forces the next call to do a full rebuild.
     */
    private String lastSpeciesId = null;
    private int lastPreview = -1;

    /**
     * Each Opt pairs a normalized id with the label shown to the user. refreshAllowedLists fills
     * these lists. While they are empty, strictResolveByLabel finds nothing, so Apply would store
     * null for that field.
     */
    private List<Opt> optMoves = List.of();
    private List<Opt> optAbilities = List.of();
    private List<Opt> optItems = List.of();
    private List<Opt> optNatures = List.of();

    // Form (global)
    private class_5676<String> formBtn;
    /**
     * The first entry is always the base form with id "". The form button is hidden and disabled
     * whenever this list holds nothing else.
     */
    private List<Opt> optForms = List.of();
    private String lastForm = "";

    // Form aspect key the model was last built with
    private String lastFormAspect = "";

    // Suggestions (single-list shared for each box)
    private final Map<class_342, List<Opt>> open = new HashMap<>();
    /**
     * Screen rectangle of each open popup as {x, y, w, h, rowHeight}. A mouse click turns its y
     * offset into a row index. The popup's entry in open must exist alongside this one, so code
     * always removes both entries or calls closeAll.
     */
    private final Map<class_342, int[]> bounds = new HashMap<>(); // x,y,w,h,row

    /**
     * Placeholder translation key for each text field. updatePlaceholder only acts on fields
     * registered here, so fields missing from this map never show a placeholder.
     */
    private final Map<class_342, String> phKey = new HashMap<>();

    /**
     * Only stores references. No widgets exist until the framework calls init.
     */
    public TeamSlotEditorScreen(class_437 parent, Team team, int slotIndex, Runnable onApply) {
        super(class_2561.method_43471("ui.team.editor.title"));
        this.parent = parent; this.team = team; this.slotIndex = slotIndex; this.onApply = onApply;
    }

    /**
     * Closing writes nothing back to the slot. It just shows the parent screen again.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }

    /**
     * Builds every widget from the slot's current stored values. Widgets are created first, then
     * values are loaded, then live listeners are attached, and finally the option lists are
     * computed. Because the option lists come last, loading values cannot open suggestion popups
     * or consult empty lists.
     */
    @Override
    protected void method_25426() {
        // Must run before any code below reads species or move JSON through TropiIndex.
        TropiIndex.INSTANCE.ensureShowdownLoaded();
        // The widget coordinates below use mainX/mainY/mainW/mainH, so those must be computed
        // first.
        layout();
        // Applied before the first draw, so the panel texture is stretched to the panel size
        // without filtering.
        noBlurNoMipmap(TEX_MAIN);

        TeamSlot s = team.slots.get(slotIndex);

        // Main panel content grid (more compact, grouped)
        int leftCol = mainX + 16, top = mainY + 16;
        // Example: with mainW 509 and mainH 393, the sizes are min(111.98, 141.48) = 111, which
        // falls inside 88..148. The right-hand column then starts at leftCol + 123.
        int preview = clamp((int)Math.min(mainW * 0.22f, mainH * 0.36f), 88, 148);
        int rx = leftCol + preview + 12;
        // The right column is never narrower than 220, even if it then overruns the panel.
        // repositionWidgets recomputes all of these values every frame with its own formula.
        int rightW = Math.max(220, mainW - (rx - mainX) - 16);

        // Nature | Ability row
        int half = Math.max(120, (rightW - 6) / 2);
        natureBox = new class_342(field_22793, rx, top + 26, half, 18, class_2561.method_43470(""));
        abilityBox = new class_342(field_22793, rx + half + 6, top + 26, rightW - half - 6, 18, class_2561.method_43470(""));

        // Item on its own line
        itemBox = new class_342(field_22793, rx, top + 52, rightW, 18, class_2561.method_43470(""));

        // Moves (2 cols)
        int mvW = Math.max(120, (rightW - 6) / 2);
        move1 = new class_342(field_22793, rx, top + 92, mvW, 18, class_2561.method_43470(""));
        move2 = new class_342(field_22793, rx + mvW + 6, top + 92, rightW - mvW - 6, 18, class_2561.method_43470(""));
        move3 = new class_342(field_22793, rx, top + 116, mvW, 18, class_2561.method_43470(""));
        move4 = new class_342(field_22793, rx + mvW + 6, top + 116, rightW - mvW - 6, 18, class_2561.method_43470(""));

        // Species | Level
        speciesBox = new class_342(field_22793, rx, top, Math.min(260, mainW - (rx - mainX) - 16 - 190), 18, class_2561.method_43470(""));
        phKey.put(speciesBox, "ui.team.editor.ph.species");
        // The text is set before the change listener is attached. Loading the stored id therefore
        // does not call onSpeciesEdited, which would fail at this point because genderBtn and
        // formBtn do not exist yet.
        speciesBox.method_1852(s.speciesId == null ? "" : s.speciesId);
        updatePlaceholder(speciesBox);
        // Every keystroke in the species field rebuilds the gender and form buttons and recomputes
        // all option lists from the fuzzy-resolved text.
        speciesBox.method_1863(v -> {
            updatePlaceholder(speciesBox);
            onSpeciesEdited();
        });
        method_37063(speciesBox);

        // The level field is parsed only by Apply. There, empty or invalid text becomes 50 and
        // other values are clamped to 1..100.
        levelBox = new class_342(field_22793, rx + speciesBox.method_25368() + 6, top, 40, 18, class_2561.method_43470(""));
        phKey.put(levelBox, "ui.team.editor.ph.level");
        levelBox.method_1852(String.valueOf(s.level)); updatePlaceholder(levelBox);
        levelBox.method_1863(v -> updatePlaceholder(levelBox));
        method_37063(levelBox);

        // Happiness field (0–255)
        happinessBox = new class_342(field_22793, 0, 0, 40, 18, class_2561.method_43470(""));
        // The field is created at 0,0. repositionWidgets places it right of the level field on the
        // first rendered frame.
        phKey.put(happinessBox, "ui.team.editor.ph.happiness");
        // The predicate rejects any edit whose result is not 1 to 3 digits within 0..255, so the
        // text stays as it was. For example, typing a 6 after "25" is refused. Empty text is
        // allowed so the field can be cleared.
        happinessBox.method_1890(t -> {
            if (t == null || t.isEmpty()) return true;
            if (!t.matches("\\d{1,3}")) return false;
            try { int n = Integer.parseInt(t); return n >= 0 && n <= 255; }
            catch (Exception e) { return false; }
        });
        happinessBox.method_1863(v -> updatePlaceholder(happinessBox));
        happinessBox.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.happiness")));
        // The value is read reflectively by field name. If TeamSlot has no readable int field
        // called happiness, the field shows 0.
        happinessBox.method_1852(String.valueOf(getIntField(s, "happiness", 0)));
        updatePlaceholder(happinessBox);
        method_37063(happinessBox);

        // Shiny
        shinyBtn = class_5676.<Boolean>method_32606(
                        shiny -> class_2561.method_43471(shiny ? "ui.team.editor.shiny" : "ui.team.editor.normal"))
                .method_32624(true, false).method_32619(s.shiny).method_32616()
                .method_35723(rx + speciesBox.method_25368() + 6 + 46, top, 68, 18, class_2561.method_43473());
        // Cycles between true and false, starting from the stored flag. ensureModel reads its
        // value every frame to add or drop the shiny aspect, and Apply writes it to the slot.
        method_37063(shinyBtn);

        // Gender
        List<String> genders = computeGenderOptions(s.speciesId);
        // A blank stored gender starts as male. If that value is not offered, as for a genderless
        // species, the button starts on the first option instead.
        String currentGender = (s.gender == null || s.gender.isBlank()) ? "male" : s.gender;
        if (!genders.contains(currentGender)) currentGender = genders.get(0);

        // Each value is also the last segment of its translation key, such as
        // ui.team.editor.gender.female.
        genderBtn = class_5676.<String>method_32606(val -> class_2561.method_43471("ui.team.editor.gender." + val))
                .method_32624(genders.toArray(new String[0])).method_32619(currentGender).method_32616()
                .method_35723(rx + speciesBox.method_25368() + 6 + 46 + 72, top, 86, 18, class_2561.method_43473());
        method_37063(genderBtn);

        // Position
        posBtn = class_5676.<Integer>method_32606(v -> class_2561.method_43470("#" + v))
                .method_32624(1,2,3,4,5,6).method_32619(slotIndex + 1).method_32616()
                .method_35723(rx + speciesBox.method_25368() + 6 + 46 + 72 + 90, top, 40, 18, class_2561.method_43473());
        // All six positions are offered whatever the team size. The initial value is the current
        // one-based position.
        method_37063(posBtn);

        // --- Form selector ---
        String resolvedForForms = (s.speciesId == null || s.speciesId.isBlank()) ? "" :
                Optional.ofNullable(FuzzySpeciesResolver.resolve(s.speciesId)).orElse(s.speciesId);
        // Forms are looked up from the fuzzy-resolved species, so a partial stored id still finds
        // its forms. A blank species yields only the base entry.
        optForms = computeFormOptions(resolvedForForms);

        // A null stored form is treated as the base form, whose option id is the empty string.
        String initForm = s.formId == null ? "" : s.formId;

        // A final copy lets the callback lambda below cap the button width at the preview width,
        // so the button stays inside the left column.
        final int previewMax = preview; // clamp to preview width

        // The label lambda looks the value up in optForms and falls back to the translated
        // base-form text. Because it reads the field, it uses whatever optForms holds at the time
        // of drawing.
        formBtn = class_5676.<String>method_32606(v ->
                        class_2561.method_43470(optForms.stream().filter(o -> Objects.equals(o.id, v))
                                .findFirst().map(o -> o.label).orElse(class_2561.method_43471("screen.telvaza.form.base").getString())))
                .method_32624(optForms.stream().map(o->o.id).toArray(String[]::new))
                .method_32619(initForm)
                .method_32616()
                .method_32617(leftCol, top + 66, 120, 18, class_2561.method_43473(), (btn, newValue) -> {
                    // Recomputes the lists for the new form first and clears ability or move text
                    // that no longer resolves, then resizes the button.
                    onFormChanged(newValue);

                    // Fit the button width to the selected form label
                    String txt = optForms.stream().filter(o -> Objects.equals(o.id, newValue))
                            .findFirst().map(o -> o.label)
                            .orElse(class_2561.method_43471("screen.telvaza.form.base").getString());
                    // Example: a label 40 px wide gives 54. That is raised to the minimum of 64
                    // unless previewMax is smaller than 54.
                    int pad = 14; // space for arrows / padding
                    int w = Math.max(64, Math.min(previewMax, field_22793.method_1727(txt) + pad));
                    formBtn.method_25358(w);
                });

        // Fit the button width to the selected form label
        String txt = optForms.stream().filter(o -> Objects.equals(o.id, nz(formBtn.method_32603())))
                .findFirst().map(o -> o.label)
                .orElse(class_2561.method_43471("screen.telvaza.form.base").getString());
        // The same fitting is done once for the initial value. repositionWidgets repeats it every
        // frame using its own preview size.
        int pad = 14;
        int w = Math.max(64, Math.min(previewMax, field_22793.method_1727(txt) + pad));
        formBtn.method_25358(w);
        formBtn.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.form")));
        // Turning off both visible and active stops a hidden form button from drawing or taking
        // clicks when only the base form exists.
        formBtn.field_22764 = formBtn.field_22763 = optForms.size() > 1;

        method_37063(formBtn);
        // The remaining fields are still empty here, so their placeholders appear.
        // setLocalizedValuesFromSlot updates them again after filling in the text.
        phKey.put(natureBox, "ui.team.editor.ph.nature"); updatePlaceholder(natureBox); method_37063(natureBox);
        phKey.put(abilityBox, "ui.team.editor.ph.ability"); updatePlaceholder(abilityBox); method_37063(abilityBox);
        phKey.put(itemBox, "ui.team.editor.ph.item"); updatePlaceholder(itemBox); method_37063(itemBox);

        phKey.put(move1, "ui.team.editor.ph.move1");
        phKey.put(move2, "ui.team.editor.ph.move2");
        phKey.put(move3, "ui.team.editor.ph.move3");
        phKey.put(move4, "ui.team.editor.ph.move4");
        updatePlaceholder(move1); updatePlaceholder(move2); updatePlaceholder(move3); updatePlaceholder(move4);
        method_37063(move1); method_37063(move2); method_37063(move3); method_37063(move4);

        // IVs/EVs compact grid (two rows x 6)
        int gridY = top + 148;
        // With 42-px cells and 6-px gaps, the six columns span 282 px from rx. repositionWidgets
        // then resizes the cells to between 38 and 44 px.
        int cellW = 42;
        for (int i=0;i<6;i++) {
            // A copy of the loop index, because the listener lambdas cannot capture the changing
            // loop variable.
            int idx = i;
            int cx = rx + i*(cellW + 6);

            // IV
            ivBoxes[idx] = new class_342(field_22793, cx, gridY, cellW, 18, class_2561.method_43470(""));
            phKey.put(ivBoxes[idx], "ui.team.editor.iv." + STAT_KEYS[idx]);
            // IVs accept at most two digits within 0..31. Any edit that would break this is
            // refused and the previous text stays.
            ivBoxes[idx].method_1890(t -> {
                if (t == null || t.isEmpty()) return true;
                if (!t.matches("\\d{1,2}")) return false;
                try { int n = Integer.parseInt(t); return n >= 0 && n <= 31; }
                catch (Exception e) { return false; }
            });
            // Rewrites the text to its canonical number, for example "05" becomes "5". Setting the
            // text fires this listener again, but the second pass finds the text already canonical
            // and stops.
            ivBoxes[idx].method_1863(v -> {
                String t = nz(v);
                if (t.isEmpty()) { updatePlaceholder(ivBoxes[idx]); return; }
                int n = clamp(parseInt(t, 0), 0, 31);
                if (!t.equals(String.valueOf(n))) ivBoxes[idx].method_1852(String.valueOf(n));
                updatePlaceholder(ivBoxes[idx]);
            });
            updatePlaceholder(ivBoxes[idx]);
            method_37063(ivBoxes[idx]);

            // EV
            evBoxes[idx] = new class_342(field_22793, cx, gridY + 22, cellW, 18, class_2561.method_43470(""));
            phKey.put(evBoxes[idx], "ui.team.editor.ev." + STAT_KEYS[idx]);
            // The per-stat EV limit is 252 and at most three digits. The total limit across all
            // six stats is enforced separately by the listener.
            evBoxes[idx].method_1890(t -> {
                if (t == null || t.isEmpty()) return true;
                if (!t.matches("\\d{1,3}")) return false;
                try { int n = Integer.parseInt(t); return n >= 0 && n <= 252; }
                catch (Exception e) { return false; }
            });
            // After every EV edit, enforceEVBudget lowers this field so that the six values
            // together stay within 510.
            evBoxes[idx].method_1863(v -> {
                updatePlaceholder(evBoxes[idx]);
                enforceEVBudget(idx);
            });
            updatePlaceholder(evBoxes[idx]);
            method_37063(evBoxes[idx]);

            ivBoxes[idx].method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.iv." + STAT_KEYS[idx])));
            evBoxes[idx].method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.ev." + STAT_KEYS[idx])));
        }

        // Tooltips for main controls
        speciesBox.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.species")));
        levelBox.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.level")));
        shinyBtn.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.shiny")));
        genderBtn.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.gender")));
        posBtn.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.position")));
        natureBox.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.nature")));
        abilityBox.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.ability")));
        // generic tooltip for item; replaced on change
        itemBox.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.item")));

        // Preload existing → translated values display (prevents raw IDs)
        setLocalizedValuesFromSlot(s);

        // Attached only after the stored values are loaded, so filling the fields does not open
        // popups. The option lists are still empty until refreshAllowedLists runs at the end of
        // init.
        addLiveSuggestors();

        // Built here at fixed offsets from the panel's right edge. repositionWidgets moves all
        // three every frame.
        applyBtn = class_4185.method_46430(class_2561.method_43471("ui.team.editor.apply"), b -> onApplyClicked())
                .method_46433(mainX + mainW - 236, mainY + mainH - 24).method_46437(72, 20).method_46431();
        // Unlike Apply, Delete saves the team through TeamRepository before the callback runs.
        deleteBtn = class_4185.method_46430(class_2561.method_43471("ui.team.editor.delete"), b -> onDeleteClicked())
                .method_46433(mainX + mainW - 160, mainY + mainH - 24).method_46437(72, 20).method_46431();
        // Leaves through close(), so nothing is written.
        cancelBtn = class_4185.method_46430(class_2561.method_43471("ui.team.editor.cancel"), b -> method_25419())
                .method_46433(mainX + mainW - 78, mainY + mainH - 24).method_46437(72, 20).method_46431();
        method_37063(applyBtn); method_37063(deleteBtn); method_37063(cancelBtn);

        // Build model preview + lists once
        ensureModel(leftCol, mainY + (mainH - preview)/2, preview, s);
        // The lists are built from the stored species id as given, not fuzzy-resolved. Apply maps
        // the text in each field back to an id through these lists. This call also closes any
        // popups.
        refreshAllowedLists(s.speciesId, s.formId);
    }

    /**
     * Shows stored ids as translated labels. Apply later maps each label back through
     * strictResolveByLabel, by id or by normalized label. The stored move list is read at indexes
     * 0 to 3, and a null entry leaves its field empty.
     */
    private void setLocalizedValuesFromSlot(TeamSlot s) {
        if (s.natureId != null) natureBox.method_1852(translateNatureId(s.natureId));
        if (s.abilityId != null) abilityBox.method_1852(translateAbilityId(s.abilityId));
        if (s.itemId != null) itemBox.method_1852(translateItemId(s.itemId));
        if (s.moves.get(0) != null) move1.method_1852(translateMoveId(s.moves.get(0)));
        if (s.moves.get(1) != null) move2.method_1852(translateMoveId(s.moves.get(1)));
        if (s.moves.get(2) != null) move3.method_1852(translateMoveId(s.moves.get(2)));
        if (s.moves.get(3) != null) move4.method_1852(translateMoveId(s.moves.get(3)));

        updatePlaceholder(natureBox);
        updatePlaceholder(abilityBox);
        updatePlaceholder(itemBox);
        updatePlaceholder(move1); updatePlaceholder(move2); updatePlaceholder(move3); updatePlaceholder(move4);
        // Setting the EV fields here fires their budget listener in hp..spe order, while later
        // fields are still empty. Example: stored EVs 252, 252, 252 give hp 252 and atk 252, after
        // which def is cut to 6 because the other fields already sum to 504.
        happinessBox.method_1852(String.valueOf(getIntField(s, "happiness", 0)));

        int[] iv = {s.ivs.hp, s.ivs.atk, s.ivs.def, s.ivs.spa, s.ivs.spd, s.ivs.spe};
        int[] ev = {s.evs.hp, s.evs.atk, s.evs.def, s.evs.spa, s.evs.spd, s.evs.spe};
        for (int i=0;i<6;i++) {
            ivBoxes[i].method_1852(String.valueOf(iv[i]));
            evBoxes[i].method_1852(String.valueOf(ev[i]));
        }
    }

    /**
     * All four suggestion-driven fields open their popups from whatever the matching opt* list
     * currently holds. Nature and item fields also refresh their tooltip whenever the text
     * resolves to exactly one option.
     */
    private void addLiveSuggestors() {
        natureBox.method_1863(v -> {
            updatePlaceholder(natureBox);
            openFromOptions(natureBox, optNatures, v);
            String nid = strictResolveByLabel(optNatures, nz(v));
            natureBox.method_47400(class_7919.method_47407(
                    nid == null ? class_2561.method_43471("ui.team.editor.tip.nature")
                            : natureEffectText(nid)));
        });

        // Ability popups filter optAbilities without excluding anything. The move fields, by
        // contrast, hide moves already chosen in the other move fields.
        abilityBox.method_1863(v -> { updatePlaceholder(abilityBox); openFromOptions(abilityBox, optAbilities, v); });
        // While the item text resolves to a single option, the tooltip shows that option's full
        // registry id string; otherwise it shows the generic hint.
        itemBox.method_1863(v -> {
            updatePlaceholder(itemBox);
            openFromOptions(itemBox, optItems, v);
            // refresh tooltip to the currently resolved item id
            String rid = strictResolveByLabel(optItems, nz(v));
            itemBox.method_47400(class_7919.method_47407(
                    rid != null ? class_2561.method_43470(rid) : class_2561.method_43471("ui.team.editor.tip.item")
            ));
        });
        // Each move field passes itself to openForMove so its own value is not excluded from its
        // own popup.
        move1.method_1863(v -> { updatePlaceholder(move1); openForMove(move1, v); });
        move2.method_1863(v -> { updatePlaceholder(move2); openForMove(move2, v); });
        move3.method_1863(v -> { updatePlaceholder(move3); openForMove(move3, v); });
        move4.method_1863(v -> { updatePlaceholder(move4); openForMove(move4, v); });
    }

    /**
     * The placeholder is shown as suggestion text only while the trimmed text is empty. Passing
     * null removes it as soon as anything is typed.
     */
    private void updatePlaceholder(class_342 box) {
        String key = phKey.get(box);
        if (key == null) return;
        String val = nz(box.method_1882());
        box.method_1887(val.isEmpty() ? class_2561.method_43471(key).getString() : null);
    }

    /**
     * Other fields count as their value clamped to 0..252, with unparsable text counting as 0.
     * Example: others total 504 and the user types 100, so the maximum is 6 and the text becomes
     * "6". An emptied field is immediately rewritten to "0".
     */
    private void enforceEVBudget(int editedIdx) {
        final int budget = 510;
        int sumOthers = 0;
        for (int i=0;i<6;i++) if (i != editedIdx) sumOthers += clamp(parseInt(evBoxes[i].method_1882(), 0), 0, 252);
        int maxForThis = Math.max(0, Math.min(252, budget - sumOthers));
        int cur = clamp(parseInt(evBoxes[editedIdx].method_1882(), 0), 0, maxForThis);
        String txt = String.valueOf(cur);
        if (!nz(evBoxes[editedIdx].method_1882()).equals(txt)) evBoxes[editedIdx].method_1852(txt);
    }

    /** The species typed in the species box as the full id it resolves to, else as typed. */
    private String typedSpeciesId() {
        String raw = nz(speciesBox.method_1882());
        // When the resolver returns null, the raw text is returned, so lookups still receive the
        // unknown name exactly as typed.
        return raw.isEmpty() ? "" : Optional.ofNullable(FuzzySpeciesResolver.resolve(raw)).orElse(raw);
    }

    /**
     * The cycling buttons' values are fixed when they are built. A species change therefore
     * replaces the gender and form buttons with new ones at the same position and size, rather
     * than modifying them.
     */
    private void onSpeciesEdited() {
        String resolved = typedSpeciesId();

        // Gender list
        List<String> genders = computeGenderOptions(resolved);
        // The current gender is kept if the new species still offers it; otherwise the first
        // offered value is used.
        String keep = genders.contains(genderBtn.method_32603()) ? genderBtn.method_32603() : genders.get(0);
        // The geometry is captured before the old button is removed, so the replacement appears in
        // the same place. repositionWidgets moves it again on the next frame anyway.
        int gx = genderBtn.method_46426(), gy = genderBtn.method_46427(), gw = genderBtn.method_25368(), gh = genderBtn.method_25364();
        // The old button is removed from the screen's children before the new one is added, so
        // only one gender button draws and takes input.
        method_37066(genderBtn);
        genderBtn = class_5676.<String>method_32606(val -> class_2561.method_43471("ui.team.editor.gender." + val))
                .method_32624(genders.toArray(new String[0])).method_32619(keep).method_32616()
                .method_35723(gx, gy, gw, gh, class_2561.method_43473());
        method_37063(genderBtn);

        // Forms: base + forms listed in the species data
        optForms = computeFormOptions(resolved);
        // The selected form is kept if it appears among the new species' forms; otherwise the
        // button falls back to the first option, which is the base form.
        String keepForm = optForms.stream().anyMatch(o -> Objects.equals(o.id, nz(formBtn.method_32603())))
                ? nz(formBtn.method_32603())
                : (optForms.isEmpty() ? "" : optForms.get(0).id);

        // This replacement's callback only calls onFormChanged. Its width is fitted to the label
        // by repositionWidgets on every frame instead.
        int fx = formBtn.method_46426(), fy = formBtn.method_46427(), fw = formBtn.method_25368(), fh = formBtn.method_25364();
        method_37066(formBtn);
        formBtn = class_5676.<String>method_32606(v ->
                        class_2561.method_43470(optForms.stream().filter(o -> Objects.equals(o.id, v))
                                .findFirst().map(o -> o.label).orElse(class_2561.method_43471("screen.telvaza.form.base").getString())))
                .method_32624(optForms.stream().map(o -> o.id).toArray(String[]::new))
                .method_32619(keepForm)
                .method_32616()
                .method_32617(fx, fy, fw, fh, class_2561.method_43473(), (btn, newValue) -> onFormChanged(newValue));
        formBtn.method_47400(class_7919.method_47407(class_2561.method_43471("ui.team.editor.tip.form")));
        formBtn.field_22764 = formBtn.field_22763 = optForms.size() > 1;
        method_37063(formBtn);

        // Refresh allowed lists
        refreshAllowedLists(resolved, keepForm);

        // Reopen suggestions for focused fields
        if (move1.method_25370()) openForMove(move1, move1.method_1882());
        // refreshAllowedLists has just closed every popup. Each move or ability field that still
        // has focus reopens its popup, filtered against the new lists; unfocused fields stay
        // closed.
        if (move2.method_25370()) openForMove(move2, move2.method_1882());
        if (move3.method_25370()) openForMove(move3, move3.method_1882());
        if (move4.method_25370()) openForMove(move4, move4.method_1882());
        if (abilityBox.method_25370()) openFromOptions(abilityBox, optAbilities, abilityBox.method_1882());
        lastForm = "";
    }

    /**
     * Moves and abilities depend on the species and form, while items and natures depend only on
     * the species. All popups are closed because their lists may hold options that were just
     * replaced.
     */
    private void refreshAllowedLists(String speciesId, String formId) {
        optMoves = computeMoveOptions(speciesId, formId);
        optAbilities = computeAbilityOptions(speciesId, formId);
        optItems = computeItemOptions(speciesId);
        optNatures = computeNatureOptions(speciesId);
        closeAll();
    }

    /**
     * The id is resolved in stages: a strict match in optMoves first, then a search across every
     * move known to TropiIndex, and finally the normalized text itself. Any field missing from the
     * move JSON is shown as a dash.
     */
    private List<class_2561> moveTooltip(String labelOrId) {
        String lab = nz(labelOrId);
        if (lab.isEmpty()) return List.of();
        String id = strictResolveByLabel(optMoves, lab);
        if (id == null) id = resolveMoveIdLoose(lab);
        if (id == null) id = normalizeId(lab);

        var opt = TropiIndex.INSTANCE.findMove(id);
        String type = "—", cat = "—";
        Integer pow = null, acc = null;

        if (opt.isPresent()) {
            JsonObject m = opt.get();
            if (m.has("type")     && m.get("type").isJsonPrimitive())     type = m.get("type").getAsString();
            if (m.has("category") && m.get("category").isJsonPrimitive()) cat  = m.get("category").getAsString();
            // Power and accuracy are read only when they are present and not JSON null, so status
            // moves without power show a dash.
            if (m.has("power")    && !m.get("power").isJsonNull()    && m.get("power").isJsonPrimitive())    pow = m.get("power").getAsInt();
            if (m.has("accuracy") && !m.get("accuracy").isJsonNull() && m.get("accuracy").isJsonPrimitive()) acc = m.get("accuracy").getAsInt();
        }

        String typeLabel = translateTypeId(type);
        String catLabel  = translateCategoryId(cat);

        // The type colour is applied to both the move name and the type label. Unknown types fall
        // back to grey.
        int typeRgb = typeColor(type);
        class_5250 typeComp = class_2561.method_43470(typeLabel).method_27694(s -> s.method_27703(class_5251.method_27717(typeRgb)));

        List<class_2561> tt = new ArrayList<>();
        class_5250 moveNameComp = class_2561.method_43470(translateMoveId(id)).method_27694(s -> s.method_27703(class_5251.method_27717(typeRgb)));
        tt.add(moveNameComp);
        // The translation key receives the coloured type text and the category text as its two
        // arguments.
        tt.add(class_2561.method_43469("telvaza.move.type_cat", typeComp, class_2561.method_43470(catLabel)));
        tt.add(class_2561.method_43469("telvaza.move.power",    pow != null ? pow : "—"));
        tt.add(class_2561.method_43469("telvaza.move.accuracy", acc != null ? acc : "—"));
        return tt;
    }

    /**
     * Layout and widget positions are recomputed on every frame, so the panel follows the window
     * size without re-running init. Drawing order: panel texture, widgets, title, species preview
     * and name, EV total, move tooltip, and the suggestion popups last so they sit on top.
     */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        layout(); repositionWidgets();
        // Popups whose field lost focus or became empty are removed before anything is drawn.
        pruneSuggestionVisibility();

        // nature effect line under the nature field
        String nid = strictResolveByLabel(optNatures, nz(natureBox.method_1882()));
        if (nid != null) {
            g.method_51439(field_22793, natureEffectText(nid),
                    natureBox.method_46426(), natureBox.method_46427() + 20, 0xAAAAAA, false);
        }

        // Main panel art
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        // Passing the panel size as both the region size and the texture size maps the whole image
        // onto the panel.
        g.method_25290(TEX_MAIN, mainX, mainY, 0.0f, 0.0f, mainW, mainH, mainW, mainH);

        // Widgets & texts
        super.method_25394(g, mouseX, mouseY, delta);

        // The screen title is drawn at the top-left corner of the panel.
        g.method_51439(field_22793, this.field_22785, mainX + 16, mainY + 14, 0xFFFFFF, false);

        // Species display name near the preview
        TeamSlot s = team.slots.get(slotIndex);
        // The preview and name use the stored slot species, so they show the slot as last applied,
        // not the species being typed.
        if (s.speciesId != null && !s.speciesId.isBlank()) {
            int leftCol = mainX + 16;
            // This preview square is only used to find where the name would sit above it. The
            // model's own position comes from repositionWidgets.
            int preview = Math.min(132, mainH - 132);
            int py = mainY + (mainH - preview)/2;

            // The model widget is drawn by hand here because it is never added as a child of the
            // screen.
            if (modelWidget != null) modelWidget.method_25394(g, mouseX, mouseY, delta);

            // Compute a safe Y for the species label so it doesn't overlap the form dropdown
            int buttonsBottom = Math.max(
                    Math.max(shinyBtn.method_46427() + shinyBtn.method_25364(),
                            genderBtn.method_46427() + genderBtn.method_25364()),
                    Math.max(posBtn.method_46427() + posBtn.method_25364(),
                            formBtn.field_22764 ? (formBtn.method_46427() + formBtn.method_25364()) : 0)
            );

            // Preferred spot above preview; fall back to just under buttons if there is no room
            int nameYBase = py - 12;
            // Example: mainY 100 with the form button hidden puts shiny at 132, gender at 154 and
            // position at 176, so buttonsBottom is 194. With py 150, the name is placed at
            // max(138, 198) = 198.
            int nameY = Math.max(nameYBase, buttonsBottom + 4);

            String displayName = translateSpeciesId(s.speciesId);
            g.method_51433(field_22793, displayName, leftCol, nameY, 0xFFFFFF, false);

        }

        // EV total readout
        int totalEV = 0;
        // Raw field text is summed, skipping anything that does not parse, and shown against the
        // 510 limit.
        for (class_342 b : evBoxes) {
            String v = nz(b.method_1882());
            if (!v.isEmpty()) try { totalEV += Integer.parseInt(v); } catch (Exception ignored) {}
        }
        g.method_51439(field_22793, class_2561.method_43469("ui.team.editor.evtotal", totalEV, 510), mainX + 16, mainY + mainH - 38, 0xAAAAAA, false);

        // ==== Hover tooltip for MOVE fields ====
        g.method_51448().method_22903();
        // Translating forward on z puts the tooltip above the fields. The pop further down must
        // pair with the push just above.
        g.method_51448().method_46416(0, 0, 400f); // z-layer above buttons/fields

        class_342[] moveBoxes = new class_342[]{move1, move2, move3, move4};
        for (class_342 mb : moveBoxes) {
            if (mb == null) continue;
            // Only the first hovered move field gets a tooltip. It is rebuilt on every frame while
            // the mouse stays there, which may scan every known move when the text resolves
            // loosely.
            if (mb.method_25405(mouseX, mouseY)) {
                List<class_2561> tt = moveTooltip(mb.method_1882());
                if (!tt.isEmpty()) g.method_51437(field_22793, tt, Optional.empty(), mouseX, mouseY);
                break;
            }
        }

        // Restores the matrix pushed before the move tooltip.
        g.method_51448().method_22909();

        // Suggestions on top
        renderSuggestions(g);
    }

    /**
     * Returning false lets the game keep running behind this screen.
     */
    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 g, int mx, int my, float delta) { /* no dim */ }


    /**
     * Popups are hit-tested before any widget, so a popup lying over a field wins the click. The
     * row is (my - y) / rowHeight; for example, y 200, row 15 and a click at 232 pick index 2.
     * After a pick, setting the text reopens the popup through its listener, so closeAll must run
     * afterwards.
     */
    @Override
    public boolean method_25402(double mx, double my, int button) {
        for (var e : bounds.entrySet()) {
            int[] b = e.getValue(); if (b == null) continue;
            int x=b[0], y=b[1], w=b[2], h=b[3], row=b[4];
            if (mx>=x && mx<=x+w && my>=y && my<=y+h) {
                int idx = (int)((my - y)/row);
                List<Opt> list = open.getOrDefault(e.getKey(), List.of());
                if (idx>=0 && idx<list.size()) {
                    e.getKey().method_1852(list.get(idx).label);
                    updatePlaceholder(e.getKey());
                    closeAll(); return true;
                }
            }
        }
        // A click anywhere else closes every popup before passing the click on to the widgets.
        closeAll();
        return super.method_25402(mx, my, button);
    }

    /**
     * Enter takes the first suggestion of the focused field. ESC closes open popups first, and
     * only a second ESC leaves the screen. As with clicks, closeAll runs after setting the text
     * because the listener reopens the popup.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_342 f = focusedField();
        boolean enter = keyCode == 257 || keyCode == 335;
        // The getOrDefault check guarantees that open.get(f) is present and non-empty here.
        if (enter && f != null && !open.getOrDefault(f, List.of()).isEmpty()) {
            f.method_1852(open.get(f).get(0).label);
            updatePlaceholder(f);
            closeAll();
            return true;
        }
        if (keyCode == 256) { // ESC
            if (!open.isEmpty()) { closeAll(); return true; }
            method_25419(); return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * The iterator's remove is used so entries can be dropped while walking the map. The matching
     * bounds entry is removed in the same step.
     */
    private void pruneSuggestionVisibility() {
        Iterator<Map.Entry<class_342, List<Opt>>> it = open.entrySet().iterator();
        while (it.hasNext()) {
            var box = it.next().getKey();
            if (!box.method_25370() || nz(box.method_1882()).isEmpty()) {
                it.remove(); bounds.remove(box);
            }
        }
    }

    /**
     * Base is always the first entry, with id "". Other forms are gathered from the raw id's and
     * the resolved id's species JSON, deduplicated by normalized id (the first label wins), and
     * then sorted by label behind base.
     */
    private List<Opt> computeFormOptions(String speciesId) {
        List<Opt> out = new ArrayList<>();
        out.add(new Opt("", class_2561.method_43471("screen.telvaza.form.base").getString()));

        String sid = nz(speciesId);
        if (sid.isEmpty()) return out;
        String resolved = Optional.ofNullable(FuzzySpeciesResolver.resolve(sid)).orElse(sid);

        LinkedHashMap<String, String> forms = new LinkedHashMap<>();
        // A form entry may be a plain string or an object. For an object, the id comes from the
        // first of id, aspect, form or name that holds a primitive value.
        Consumer<JsonElement> addElem = el -> {
            if (el == null) return;
            if (el.isJsonPrimitive()) {
                String id = normalizeId(el.getAsString());
                if (!id.isBlank()) forms.putIfAbsent(id, beautify(id));
            } else if (el.isJsonObject()) {
                JsonObject obj = el.getAsJsonObject();
                String id = null;
                if (obj.has("id") && obj.get("id").isJsonPrimitive()) id = obj.get("id").getAsString();
                else if (obj.has("aspect") && obj.get("aspect").isJsonPrimitive()) id = obj.get("aspect").getAsString();
                else if (obj.has("form") && obj.get("form").isJsonPrimitive()) id = obj.get("form").getAsString();
                else if (obj.has("name") && obj.get("name").isJsonPrimitive()) id = obj.get("name").getAsString();
                if (id != null) {
                    id = normalizeId(id);
                    if (!id.isBlank()) forms.putIfAbsent(id, beautify(id));
                }
            }
        };

        Consumer<JsonObject> scrape = js -> {
            if (js == null) return;
            // Each of these keys may hold either an array of entries or an object whose keys are
            // the form ids.
            String[] keys = new String[]{ "forms", "available_forms", "availableForms", "form_ids" };
            for (String k : keys) {
                if (js.has(k)) {
                    JsonElement el = js.get(k);
                    if (el.isJsonArray()) {
                        for (JsonElement e : el.getAsJsonArray()) addElem.accept(e);
                    } else if (el.isJsonObject()) {
                        // accept object map of id -> config
                        for (var e : el.getAsJsonObject().entrySet()) {
                            String id = normalizeId(e.getKey());
                            if (!id.isBlank()) forms.putIfAbsent(id, beautify(id));
                        }
                    }
                }
            }
            // Common flat hints if present
            String[] known = new String[]{"alola","alolan","galar","galarian","hisui","hisuan","paldea","paldean","mega","primal","totem"};
            // Species JSON that has a top-level key named after one of these words gets that word
            // as a form. For example, a key galar adds Opt("galar", "Galar").
            for (String k : known) if (js.has(k)) {
                String id = normalizeId(k);
                if (!id.isBlank()) forms.putIfAbsent(id, beautify(id));
            }
        };

        // Both spellings are searched, so data under either the typed id or the resolved id
        // contributes forms.
        TropiIndex.INSTANCE.getSpecies(sid).ifPresent(scrape::accept);
        if (!resolved.equals(sid)) TropiIndex.INSTANCE.getSpecies(resolved).ifPresent(scrape::accept);

        // Names that mean the base form are dropped, so base appears only once, as the first entry
        // with id "".
        forms.remove("base"); forms.remove("default"); forms.remove("normal"); forms.remove("standard"); forms.remove("");

        out.addAll(forms.entrySet().stream()
                .map(e -> new Opt(e.getKey(), e.getValue()))
                .sorted(Comparator.comparing(o -> o.label))
                .toList());
        return out;
    }

    /**
     * Uses the fuzzy-resolved typed species, which may differ from the species the lists were
     * first built for. Ability and move text that no longer resolves is cleared. Ambiguous partial
     * text also fails strict resolution, so it is cleared as well.
     */
    private void onFormChanged(String newForm) {
        // Rebuild move/ability/item/nature lists for the new form.
        refreshAllowedLists(typedSpeciesId(), newForm);

        // If the current ability is no longer legal, clear it.
        String cur = nz(abilityBox.method_1882());
        if (!cur.isEmpty() && strictResolveByLabel(optAbilities, cur) == null) {
            abilityBox.method_1852(""); updatePlaceholder(abilityBox);
        }

        if (abilityBox.method_25370()) openFromOptions(abilityBox, optAbilities, abilityBox.method_1882());

        // If any move field has an illegal value now, clear it.
        class_342[] moveBoxes = {move1, move2, move3, move4};
        for (class_342 mb : moveBoxes) {
            String mv = nz(mb.method_1882());
            if (!mv.isEmpty() && strictResolveByLabel(optMoves, mv) == null) {
                mb.method_1852(""); updatePlaceholder(mb);
            }
            // Refresh suggestion popups if focused
            if (mb.method_25370()) openForMove(mb, mb.method_1882());
        }
    }

    /**
     * Both spellings of a regional name are added, and any other name is added as it is. For
     * example, "Alola" normalizes to alola and adds alolan and alola. A null or blank form adds
     * nothing.
     */
    private static void addAspectsForForm(String rawForm, Set<String> aspectsOut) {
        if (rawForm == null) return;
        String f = normalizeId(rawForm);
        if (f.isEmpty()) return;

        switch (f) {
            // Alolan
            case "alola", "alolan" -> {
                aspectsOut.add("alolan");
                aspectsOut.add("alola");
            }
            // Galarian
            case "galar", "galarian" -> {
                aspectsOut.add("galarian");
                aspectsOut.add("galar");
            }
            // Hisuian
            case "hisui", "hisuan", "hisuian" -> {
                aspectsOut.add("hisuian");
                aspectsOut.add("hisui");
            }
            // Paldean
            case "paldea", "paldean" -> {
                aspectsOut.add("paldean");
                aspectsOut.add("paldea");
            }
            // Single-word aspects
            case "mega", "primal", "totem" -> {
                aspectsOut.add(f);
            }
            // Any form name not listed above becomes a single aspect, exactly as normalized.
            default -> {
                aspectsOut.add(f);
            }
        }
    }


    /**
     * Checked in a fixed priority order. The happiness and IV/EV fields are not included, so Enter
     * in those fields falls through to the default handling.
     */
    private class_342 focusedField() {
        if (move1.method_25370()) return move1;
        if (move2.method_25370()) return move2;
        if (move3.method_25370()) return move3;
        if (move4.method_25370()) return move4;
        if (abilityBox.method_25370()) return abilityBox;
        if (itemBox.method_25370()) return itemBox;
        if (natureBox.method_25370()) return natureBox;
        if (speciesBox.method_25370()) return speciesBox;
        if (levelBox.method_25370()) return levelBox;
        return null;
    }

    /**
     * Only moves that another field resolves to exactly one option are hidden from this popup,
     * compared in lower case. Partial or ambiguous text in another field hides nothing.
     */
    private void openForMove(class_342 box, String v) {
        if (!box.method_25370()) { open.remove(box); bounds.remove(box); return; }
        Set<String> chosenIds = new HashSet<>();
        for (class_342 b : new class_342[]{move1,move2,move3,move4}) {
            if (b == box) continue;
            String lab = nz(b.method_1882());
            if (lab.isEmpty()) continue;
            String id = strictResolveByLabel(optMoves, lab);
            if (id != null) chosenIds.add(id.toLowerCase(Locale.ROOT));
        }
        List<Opt> filtered = filterOptions(optMoves, v, chosenIds);
        openFiltered(box, filtered, v);
    }

    /**
     * The item list is rebuilt on demand when it is empty, for example before refreshAllowedLists
     * has run. The parameter is replaced too, so the filter uses the fresh list.
     */
    private void openFromOptions(class_342 box, List<Opt> options, String query) {
        if (!box.method_25370()) { open.remove(box); bounds.remove(box); return; }
        if (box == itemBox && (optItems == null || optItems.isEmpty())) {
            optItems = computeItemOptions(typedSpeciesId());
            options = optItems;
        }
        List<Opt> filtered = filterOptions(options, query, Set.of());
        openFiltered(box, filtered, query);
    }

    /**
     * Nothing opens for an unfocused field, when there are no matches, or for blank text. The
     * height is min(8, matches) × 15. Example: a panel at y 100 with height 400 gives a lower
     * limit of 464, so a field at y 360 with 8 rows cannot open below (379 + 120 > 464) and opens
     * above at 239.
     */
    private void openFiltered(class_342 box, List<Opt> filtered, String query) {
        if (!box.method_25370() || filtered.isEmpty() || nz(query).isEmpty()) { open.remove(box); bounds.remove(box); return; }

        int x = box.method_46426(), w = box.method_25368(), row = 9 + 6, maxRows = 8;
        int h = Math.min(maxRows, filtered.size()) * row;

        int belowY = box.method_46427() + box.method_25364() + 1;
        int aboveY = box.method_46427() - 1 - h;

        int minY = mainY + 28;
        int maxY = mainY + mainH - 36;

        int y = belowY + h <= maxY ? belowY : Math.max(minY, aboveY);

        // Only the first eight of up to 24 matches are stored. Clicks index into this same stored
        // list, so the row picked always matches the row drawn.
        open.put(box, filtered.subList(0, Math.min(filtered.size(), maxRows)));
        bounds.put(box, new int[]{ x, y, w, h, row });
    }

    /**
     * Each popup is drawn forward on z and clipped to the panel. Odd rows get a faint band, and
     * the text is centred vertically as (row height − font height) / 2.
     */
    private void renderSuggestions(class_332 g) {
        for (var e : open.entrySet()) {
            List<Opt> list = e.getValue();
            int[] b = bounds.get(e.getKey());
            if (b==null || list.isEmpty()) continue;

            int x=b[0], y=b[1], w=b[2], h=b[3], row=b[4];

            // begin popup matrix with z bias
            g.method_51448().method_22903();
            // The popup is raised above the panel and widgets. Together with the scissor, this
            // keeps the popup on top and inside the panel.
            g.method_51448().method_46416(0, 0, 300f); // higher than the panel's default ~0

            // clip to main panel so it doesn't spill over the window
            g.method_44379(mainX, mainY, mainX + mainW, mainY + mainH);

            // panel bg + border
            g.method_25294(x, y, x + w, y + h, 0xFF000000);
            g.method_49601(x, y, w, h, 0xFFFFFFFF);

            int yy = y;
            int i = 0;
            for (Opt o : list) {
                if ((i & 1) == 1) g.method_25294(x + 1, yy + 1, x + w - 1, yy + row - 1, 0x22000000);
                g.method_51433(field_22793, o.label, x + 6, yy + (row - field_22793.field_2000) / 2, 0xFFFFFF, true);
                yy += row; i++;
            }

            // The scissor and the matrix push are undone at the end of each popup, pairing with
            // the enable and push at its start.
            g.method_44380();
            g.method_51448().method_22909();
        }
    }

    /**
     * Clearing both maps together keeps the invariant that every open popup has bounds.
     */
    private void closeAll() { open.clear(); bounds.clear(); }

    /**
     * Resets the species, level, shiny, item, ability, nature, moves, gender, IVs and EVs to empty
     * defaults, then saves the team. A failed save is ignored, and the callback and close still
     * run.
     */
    private void onDeleteClicked() {
        TeamSlot s = team.slots.get(slotIndex);
        s.speciesId = null; s.level = 50; s.shiny = false; s.itemId = null; s.abilityId = null; s.natureId = null;
        for (int i=0;i<4;i++) s.moves.set(i, null);
        s.gender = "";
        s.ivs = new TeamSlot.Stats(); s.evs = new TeamSlot.Stats();
        try { TeamRepository.saveCurrent(team); } catch (IOException ignored) {}
        if (onApply!=null) onApply.run(); method_25419();
    }

    /**
     * Looks up the colour by normalized type id and returns light grey for any type not in the
     * table.
     */
    private static int typeColor(String raw) {
        String id = normalizeId(raw);
        return TYPE_COLORS.getOrDefault(id, 0xBBBBBB); // fallback light gray
    }

    /**
     * Order matters here: wasNew is taken before the species is overwritten. Species, happiness,
     * level, shiny, gender and form are then written, followed by labels resolved to ids,
     * deduplicated moves, IVs unless freshly rolled, budgeted EVs, and finally the position move.
     */
    private void onApplyClicked() {
        TeamSlot s = team.slots.get(slotIndex);
        boolean wasNew = (s.speciesId == null || s.speciesId.isBlank());

        String spRaw = nz(speciesBox.method_1882());
        // A species that is not known is a mistake: Apply then changes nothing of the slot.
        String resolved = spRaw.isEmpty() ? null : FuzzySpeciesResolver.resolve(spRaw);
        if (!spRaw.isEmpty() && resolved == null) { method_25419(); return; }

        // Happiness is clamped to 0..255, with empty or invalid text stored as 0.
        setIntField(s, "happiness", clamp(parseInt(happinessBox.method_1882(), 0), 0, 255));

        s.speciesId = resolved;

        // If it was empty before and now has a species -> Roll IVs once, unless IVs were typed
        int[] ivWas = {s.ivs.hp, s.ivs.atk, s.ivs.def, s.ivs.spa, s.ivs.spd, s.ivs.spe};
        // IVs are rolled only for a previously empty slot whose six IV fields still read exactly
        // like the stored values, which shows they were left untouched. For example, a new slot
        // with all zeros whose fields still show "0" gets rolled.
        boolean rollIVs = wasNew && s.speciesId != null && !s.speciesId.isBlank()
                && Arrays.stream(ivBoxes).map(b -> nz(b.method_1882())).toList().equals(Arrays.stream(ivWas).mapToObj(String::valueOf).toList());
        if (rollIVs) {
            TeamRandomizer.rollRandomIVs(s);
        }

        // Examples: empty text gives 50, "150" gives 100 and "0" gives 1.
        int lvl = 50; try { lvl = Math.min(100, Math.max(1, Integer.parseInt(levelBox.method_1882().trim()))); } catch (Exception ignored) {}
        s.level = lvl;
        s.shiny = shinyBtn.method_32603();
        s.gender = genderBtn.method_32603();

        // === Form save ===
        s.formId = nz(formBtn.method_32603());

        // Nature/Ability/Item persist
        s.natureId = strictResolveByLabel(optNatures, nz(natureBox.method_1882()));
        // Nature, ability and item text that matches no option, or matches several, resolves to
        // null, which clears that field in the slot.
        s.abilityId = strictResolveByLabel(optAbilities, nz(abilityBox.method_1882()));
        s.itemId = strictResolveByLabel(optItems, nz(itemBox.method_1882()));

        // Moves (dedupe by id)
        String[] chosen = new String[]{
                strictResolveByLabel(optMoves, nz(move1.method_1882())),
                strictResolveByLabel(optMoves, nz(move2.method_1882())),
                strictResolveByLabel(optMoves, nz(move3.method_1882())),
                strictResolveByLabel(optMoves, nz(move4.method_1882()))
        };
        // A repeated move keeps its place but becomes null. For example, [a, b, a, c] is stored as
        // [a, b, null, c].
        Set<String> seen = new HashSet<>();
        for (int i=0;i<4;i++) {
            String id = chosen[i];
            if (id != null) {
                String k = id.toLowerCase(Locale.ROOT);
                if (seen.contains(k)) id = null; else seen.add(k);
            }
            s.moves.set(i, id);
        }

        // IV/EV with budget
        int[] iv = new int[6], ev = new int[6]; int totalEV = 0;
        for (int i = 0; i < 6; i++) {
            iv[i] = clamp(parseInt(ivBoxes[i].method_1882(), 0), 0, 31);
            ev[i] = clamp(parseInt(evBoxes[i].method_1882(), 0), 0, 252);
            totalEV += ev[i];
        }

        // Scales the EVs down proportionally, then adds single points from hp onwards to stats
        // still under 252 until the total is exactly 510. For example, 252, 252, 100 scale to 212,
        // 212, 84 (total 508), and hp and atk then each gain one point.
        if (totalEV > 510) {
            double ratio = 510.0 / totalEV;
            totalEV = 0;
            for (int i = 0; i < 6; i++) { ev[i] = (int)Math.floor(ev[i] * ratio); totalEV += ev[i]; }
            while (totalEV < 510) {
                for (int i = 0; i < 6 && totalEV < 510; i++) if (ev[i] < 252) { ev[i]++; totalEV++; }
            }
        }
        // When IVs were just rolled, the field values are skipped so the rolled IVs survive.
        if (!rollIVs) { s.ivs.hp = iv[0]; s.ivs.atk = iv[1]; s.ivs.def = iv[2]; s.ivs.spa = iv[3]; s.ivs.spd = iv[4]; s.ivs.spe = iv[5]; }
        s.evs.hp = ev[0]; s.evs.atk = ev[1]; s.evs.def = ev[2]; s.evs.spa = ev[3]; s.evs.spd = ev[4]; s.evs.spe = ev[5];

        // Move slot to chosen position (1..6)
        int desired = posBtn.method_32603() - 1;
        // The slot is removed and then inserted at the target index, shifting the others. For
        // example, slots A, B, C with A moved to position #3 become B, C, A.
        if (desired != slotIndex && desired >= 0 && desired < team.slots.size()) {
            TeamSlot slot = team.slots.remove(slotIndex);
            team.slots.add(desired, slot);
        }

        if (onApply!=null) onApply.run(); method_25419();
    }

    /**
     * The scale factor is rounded, and the padding grows by 2 for each scale step above 1.
     * Example: a 960×540 window at scale 2 has padding 8, a usable area of 944×524, a width of
     * 509, a height of min(524, max(300, 393)) = 393, and the panel is placed at (225, 73).
     */
    private void layout() {
        int scale = (int)Math.max(1, Math.round(field_22787.method_22683().method_4495()));
        int pad = Math.max(6, 6 + (scale-1)*2);
        int usableW = field_22789 - pad*2;
        int usableH = field_22790 - pad*2;

        float mainRatio = scale==1 ? 0.62f : scale==2 ? 0.54f : scale==3 ? 0.46f : 0.42f;

        mainW = clamp((int)(usableW * mainRatio), MIN_MAIN_W, MAX_MAIN_W);

        int maxH = Math.min(usableH, MAX_MAIN_H_CLAMP);
        // If the usable height is below MIN_MAIN_H, maxH is smaller than the lower bound. clamp()
        // then returns the lower bound, so the panel may be taller than the window.
        int idealH = Math.min(maxH, Math.max(MIN_MAIN_H, (int)(usableH * DEFAULT_MAIN_H_PCT)));
        mainH = clamp(idealH, MIN_MAIN_H, maxH);

        mainX = (field_22789 - mainW) / 2;
        mainY = (field_22790 - mainH) / 2;
    }

    /**
     * Runs on every frame. Its preview formula (20% of the width, 66% of the available height,
     * clamped to 80..132) differs from the one in init. The left column stacks shiny, the optional
     * form button, gender and position 22 px apart.
     */
    private void repositionWidgets() {
        // render calls this before init has built the widgets only if the framework draws before
        // init; this check makes such a call a no-op.
        if (speciesBox == null) return; // not yet initialized
        TeamSlot s = team.slots.get(slotIndex);
        int footerH = 28;
        int headerH = 48;
        int availH = Math.max(120, mainH - headerH - footerH);

        // Example: mainW 509 and mainH 393 give availH 317, and min(101.8, 209.2) = 101, which
        // lies inside 80..132.
        int preview = clamp((int)Math.min(mainW * 0.20f, availH * 0.66f), 80, 132);
        int leftCol = mainX + 16;
        int rx = leftCol + preview + 12;
        int top = mainY + 16;
        int rightW = Math.max(220, mainW - (rx - mainX) - 16);

        // Guard again because fields might be null until init() constructs them
        if (speciesBox == null) return;

        // Header row
        speciesBox.method_46421(rx);
        speciesBox.method_46419(top);
        // A width of min(260, rightW − 190) leaves room for the level and happiness fields placed
        // after the species field.
        speciesBox.method_25358(Math.min(260, rightW - 190));

        levelBox.method_46421(rx + speciesBox.method_25368() + 6);
        levelBox.method_46419(top);

        if (happinessBox != null) {
            happinessBox.method_46421(levelBox.method_46426() + levelBox.method_25368() + 6);
            happinessBox.method_46419(top);
        }

        int bx = leftCol;
        int rowY = mainY + 32;
        shinyBtn.method_46421(bx);
        shinyBtn.method_46419(rowY);

        // Form button (if shown), then gender and position below it
        rowY += 22;
        // Must be recomputed every frame because a species edit can change the number of forms.
        boolean showForm = optForms.size() > 1;
        formBtn.field_22764 = formBtn.field_22763 = showForm;
        if (showForm) {
            String txt = optForms.stream()
                    .filter(o -> Objects.equals(o.id, nz(formBtn.method_32603())))
                    .findFirst()
                    .map(o -> o.label)
                    .orElse(class_2561.method_43471("screen.telvaza.form.base").getString());

            int pad = 14;
            int w = Math.max(64, Math.min(preview, field_22793.method_1727(txt) + pad));
            formBtn.method_25358(w);

            formBtn.method_46421(bx);
            formBtn.method_46419(rowY);
            rowY += 22; // gender will go below the form if visible
        }
        genderBtn.method_46421(bx);
        genderBtn.method_46419(rowY);
        rowY += 22;

        posBtn.method_46421(bx);
        posBtn.method_46419(rowY);

        // Two columns: Nature | Ability, then Item full width
        int half = Math.max(120, (rightW - 6) / 2);
        natureBox.method_46421(rx);
        natureBox.method_46419(top + 26);
        natureBox.method_25358(half);

        abilityBox.method_46421(rx + half + 6);
        abilityBox.method_46419(top + 26);
        abilityBox.method_25358(rightW - half - 6);

        itemBox.method_46421(rx);
        itemBox.method_46419(top + 52);
        itemBox.method_25358(rightW);

        // Moves block with 2-col when space allows, else 1-col
        int gridY = top + 148;
        int rowYMoves = top + 92;
        // With a right column narrower than 320 px, the moves stack in one column and the IV/EV
        // grid moves down to rowYMoves + 108.
        boolean twoCols = rightW >= 320;
        if (twoCols) {
            int mvW = Math.max(120, (rightW - 6) / 2);
            move1.method_46421(rx);
            move1.method_46419(rowYMoves);
            move1.method_25358(mvW);
            move2.method_46421(rx + mvW + 6);
            move2.method_46419(rowYMoves);
            move2.method_25358(rightW - mvW - 6);
            move3.method_46421(rx);
            move3.method_46419(rowYMoves + 24);
            move3.method_25358(mvW);
            move4.method_46421(rx + mvW + 6);
            move4.method_46419(rowYMoves + 24);
            move4.method_25358(rightW - mvW - 6);
            gridY = top + 148;
        } else {
            int step = 24;
            move1.method_46421(rx);
            move1.method_46419(rowYMoves + step * 0);
            move1.method_25358(rightW);
            move2.method_46421(rx);
            move2.method_46419(rowYMoves + step * 1);
            move2.method_25358(rightW);
            move3.method_46421(rx);
            move3.method_46419(rowYMoves + step * 2);
            move3.method_25358(rightW);
            move4.method_46421(rx);
            move4.method_46419(rowYMoves + step * 3);
            move4.method_25358(rightW);
            gridY = rowYMoves + step * 4 + 12;
        }

        // IV/EV grid
        int gap = 6;
        // The cell width is held between 38 and 44. For example, rightW 300 gives (300 − 30) / 6 =
        // 45, which is capped at 44.
        int cellW = Math.min(44, Math.max(38, (rightW - gap * 5) / 6));
        boolean fitSix = cellW >= 38;
        int cols = fitSix ? 6 : 3;
        for (int i = 0; i < 6; i++) {
            int r = i / cols, c = i % cols;
            int cx = rx + c * (cellW + gap);
            int cy = gridY + r * (18 + 32);
            ivBoxes[i].method_46421(cx);
            ivBoxes[i].method_46419(cy);
            ivBoxes[i].method_25358(cellW);
            evBoxes[i].method_46421(cx);
            evBoxes[i].method_46419(cy + 24);
            evBoxes[i].method_25358(cellW);
        }

        // Footer buttons
        int bw = 68, bg = 8, by = mainY + mainH - 24;
        // The footer buttons are right-aligned: Cancel sits 12 px in from the panel's right edge,
        // and Delete and Apply follow to its left with 8-px gaps.
        cancelBtn.method_48229(mainX + mainW - 12 - bw, by);
        deleteBtn.method_48229(cancelBtn.method_46426() - bg - bw, by);
        applyBtn.method_48229(deleteBtn.method_46426() - bg - bw, by);

        // model preview
        int py = mainY + headerH + (availH - preview) / 2;
        // Called on every frame, but the widget is only rebuilt when the species, preview size or
        // form aspect changes.
        ensureModel(leftCol, py, preview, s);
    }

    /**
     * Caches the preview widget by species id, preview size and form aspect key. A shiny toggle
     * alone swaps the renderable into the existing widget. A blank or unknown species clears every
     * cache field, so render draws no model.
     */
    private void ensureModel(int x, int y, int preview, TeamSlot s) {
        // Uses the stored slot species, not the text in the species field.
        String id = s.speciesId == null ? "" : s.speciesId;
        boolean sizeChanged = (preview != lastPreview);
        // Falls back to the stored slot values when the buttons do not exist yet.
        boolean shinyNow = (shinyBtn != null) ? shinyBtn.method_32603() : s.shiny;
        String formNow = (formBtn != null) ? nz(formBtn.method_32603()) : nz(s.formId);

        // Clear cached if blank species -> avoid stale model
        if (id.isBlank()) {
            modelWidget = null; modelPokemon = null;
            lastSpeciesId = null; lastPreview = -1; lastShiny = false; lastForm = ""; lastFormAspect = "";
            return;
        }

        // Resolve species
        Species sp = speciesFromAnyId(id);
        if (sp == null) {
            modelWidget = null; modelPokemon = null;
            lastSpeciesId = null; lastPreview = -1; lastShiny = false; lastForm = ""; lastFormAspect = "";
            return;
        }

        // Current aspect key from the form alias set we use for visuals
        Set<String> formAspects = new HashSet<>();
        addAspectsForForm(formNow, formAspects);
        // The cache compares the alphabetically first alias. For example, form alola yields
        // {alolan, alola}, so the key is alola.
        String aspectKeyNow = formAspects.stream().sorted().findFirst().orElse("");
        boolean formChanged = !Objects.equals(lastFormAspect, aspectKeyNow);

        // Reuse current widget if same species/size and nothing critical changed
        if (modelWidget != null && id.equals(lastSpeciesId) && !sizeChanged && !formChanged) {
            // Inside this branch, only a change of the shiny flag leads to a new renderable.
            if (lastShiny != shinyNow || formChanged) {
                Set<String> aspects = new HashSet<>();
                if (shinyNow) aspects.add("shiny");
                addAspectsForForm(formNow, aspects); // adds all needed alias words

                // Passed an empty item stack, so the preview shows no held item.
                modelPokemon = new RenderablePokemon(sp, aspects, class_1799.field_8037);
                // Tries the widget's setter by reflection so the existing widget can be reused.
                // Any failure falls through to building a new widget.
                try {
                    Method m =
                            ModelWidget.class.getDeclaredMethod("setRenderablePokemon", RenderablePokemon.class);
                    m.setAccessible(true);
                    m.invoke(modelWidget, modelPokemon);
                } catch (Throwable ignore) {
                    // Fallback rebuild with scale/offset maintained
                    float inner = Math.max(12f, preview - 16f);
                    // Example: preview 101 gives an inner size of 85 and 85 / 30 ≈ 2.83, capped at
                    // 2.4. Preview 40 gives 24 / 30 = 0.8, raised to 0.9.
                    float scale = Math.min(2.4f, Math.max(0.9f, inner / 30f));
                    modelWidget = new ModelWidget(x, y, preview, preview, modelPokemon,
                            scale, 25f, -1.0, false, false);
                }
                lastShiny = shinyNow;
                lastForm = formNow;
                lastFormAspect = aspectKeyNow;
            }
            // Kept widgets are still moved and resized to the current preview square on every
            // call.
            modelWidget.method_46421(x);
            modelWidget.method_46419(y);
            modelWidget.method_25358(preview);
            modelWidget.method_53533(preview);
        } else {
            // Full rebuild
            Set<String> aspects = new HashSet<>();
            if (shinyNow) aspects.add("shiny");
            addAspectsForForm(formNow, aspects);

            modelPokemon = new RenderablePokemon(sp, aspects, class_1799.field_8037);
            float inner = Math.max(12f, preview - 16f);
            float scale = Math.min(2.4f, Math.max(0.9f, inner / 30f));
            double yOffset = -1.0;
            modelWidget = new ModelWidget(x, y, preview, preview, modelPokemon, scale, 25f, yOffset, false, false);
            lastSpeciesId = id;
            lastPreview = preview;
            lastShiny = shinyNow;
            lastForm = formNow;
            lastFormAspect = aspectKeyNow;
        }
    }

    /**
     * Looks up a field declared on the object's runtime class by name. A missing field, a non-int
     * value or any other failure returns def. setIntField ignores failures silently.
     */
    private static int getIntField(Object o, String name, int def) {
        try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return (int) f.get(o); } catch (Throwable ignored) { return def; }
    }
    private static void setIntField(Object o, String name, int val) {
        try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); f.set(o, val); } catch (Throwable ignored) {}
    }

    /**
     * A bare id is placed in the cobblemon namespace; for example, pikachu becomes
     * cobblemon:pikachu. A malformed namespaced string fails to parse and yields null.
     */
    private static Species speciesFromAnyId(String input) {
        if (input == null || input.isBlank()) return null;
        class_2960 rl = input.contains(":")
                ? class_2960.method_12829(input)
                : class_2960.method_60655("cobblemon", input);
        if (rl == null) return null;
        return PokemonSpecies.INSTANCE.getByIdentifier(rl);
    }

    /**
     * Used to match form entries in species JSON. Unlike addAspectsForForm, the Hisui group here
     * also includes the spelling hisuan.
     */
    private static List<String> aliasKeysForForm(String rawForm) {
        String f = normalizeId(rawForm == null ? "" : rawForm);
        if (f.isEmpty()) return List.of();
        return switch (f) {
            case "alola", "alolan" -> List.of("alola", "alolan");
            case "galar", "galarian" -> List.of("galar", "galarian");
            case "hisui", "hisuan", "hisuian" -> List.of("hisui", "hisuan", "hisuian");
            case "paldea", "paldean" -> List.of("paldea", "paldean");
            default -> List.of(f);
        };
    }

    /**
     * Collects the normalized aspects array and the form value of one form object, in insertion
     * order.
     */
    private static Set<String> aspectsFrom(JsonObject jo) {
        if (jo == null) return Collections.emptySet();
        LinkedHashSet<String> set = new LinkedHashSet<>();
        if (jo.has("aspects") && jo.get("aspects").isJsonArray())
            for (JsonElement el : jo.getAsJsonArray("aspects"))
                if (el.isJsonPrimitive()) set.add(normalizeId(el.getAsString()));
        if (jo.has("form") && jo.get("form").isJsonPrimitive())
            set.add(normalizeId(jo.get("form").getAsString()));
        return set;
    }

    /**
     * In the array shape, an object with aspects matches if any alias is among them, and an object
     * without aspects matches by name. In the map shape, the object is looked up by alias key.
     * Returns null on no match, and callers then read the base species JSON instead.
     */
    private static JsonObject findActiveForm(JsonObject base, String formId) {
        if (base == null || formId == null || formId.isBlank()) return null;

        // {"forms":[...]}
        if (base.has("forms") && base.get("forms").isJsonArray()) {
            LinkedHashSet<String> targets = new LinkedHashSet<>(aliasKeysForForm(formId));
            for (JsonElement el : base.getAsJsonArray("forms")) {
                if (!el.isJsonObject()) continue;
                JsonObject fj = el.getAsJsonObject();
                Set<String> asp = aspectsFrom(fj);
                if (!asp.isEmpty()) {
                    for (String t : targets) if (asp.contains(normalizeId(t))) return fj;
                } else if (fj.has("name") && normalizeId(fj.get("name").getAsString()).equals(normalizeId(formId))) {
                    return fj;
                }
            }
        }

        // {"forms": {"alola": {...}, ...}}
        if (base.has("forms") && base.get("forms").isJsonObject()) {
            JsonObject obj = base.getAsJsonObject("forms");
            for (String k : aliasKeysForForm(formId))
                if (obj.has(k) && obj.get(k).isJsonObject()) return obj.getAsJsonObject(k);
        }

        return null;
    }

    /**
     * Falls back to the raw id when no species is found.
     */
    public static String translateSpeciesId(String id) {
        Species sp = speciesFromAnyId(id);
        return sp == null ? id : sp.getTranslatedName().getString();
    }

    /**
     * Tries the translation keys in order and returns the first that exists. Otherwise it
     * beautifies the normalized id; for example, thunder_punch becomes Thunder Punch.
     */
    public static String translateMoveId(String raw) {
        if (raw == null || raw.isBlank()) return "";
        String id = normalizeId(raw);
        class_2477 lang = class_2477.method_10517();
        String[] keys = {
                "move.cobblemon." + id,
                "cobblemon.move." + id,
                "move.cobblemon." + id + ".name"
        };
        for (String k : keys) if (lang.method_4678(k)) return class_2561.method_43471(k).getString();
        return beautify(id);
    }

    /**
     * Works the same way as translateMoveId but uses ability keys, including a namespaced .name
     * variant.
     */
    public static String translateAbilityId(String raw) {
        if (raw == null || raw.isBlank()) return "";
        String id = normalizeId(raw);                    // e.g. "intimidate"
        class_2477 lang = class_2477.method_10517();

        String[] candidates = new String[] {
                "ability.cobblemon." + id,
                "cobblemon.ability." + id,
                "ability.cobblemon." + id + ".name",
                "cobblemon.ability." + id + ".name"
        };
        for (String k : candidates) {
            if (lang.method_4678(k)) return class_2561.method_43471(k).getString();
        }
        return beautify(id); // fallback
    }



    /**
     * Works the same way as translateMoveId but uses nature keys.
     */
    public static String translateNatureId(String raw) {
        if (raw == null || raw.isBlank()) return "";
        String id = normalizeId(raw);
        class_2477 lang = class_2477.method_10517();
        String[] keys = {
                "nature.cobblemon." + id,
                "cobblemon.nature." + id,
                "nature.cobblemon." + id + ".name"
        };
        for (String k : keys) if (lang.method_4678(k)) return class_2561.method_43471(k).getString();
        return beautify(id);
    }

    /**
     * Uses the registry item's display name when toItemRL finds a registered item. Otherwise it
     * beautifies the raw text; for example, cobblemon:exp_share becomes Cobblemon Exp Share.
     */
    public static String translateItemId(String raw) {
        if (raw == null || raw.isBlank()) return "";
        class_2960 rl = toItemRL(raw);
        if (rl != null) {
            class_1792 it = class_7923.field_41178.method_10223(rl);
            if (it != null) return it.method_7848().getString();
        }
        return beautify(raw);
    }

    /**
     * Splits on underscore, colon and slash, drops empty pieces and capitalises the first letter
     * of each piece. An empty input gives an empty string.
     */
    public static String beautify(String id) {
        return Arrays.stream(id.split("[_:/]"))
                .filter(s -> !s.isEmpty())
                .map(s -> s.substring(0,1).toUpperCase(Locale.ROOT) + s.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Strips accents, lower-cases the text, turns spaces and hyphens into underscores, removes
     * apostrophes and turns other symbols into underscores, but keeps colons. Examples: Mr. Mime
     * becomes mr_mime, Flabébé becomes flabebe, and H:Sitrus-Berry becomes sitrus_berry after the
     * h: prefix is removed.
     */
    public static String normalizeId(String raw) {
        if (raw == null) return "";
        String id = Normalizer.normalize(raw, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        id = id.trim().toLowerCase(Locale.ROOT);
        id = id.replace(' ', '_').replace('-', '_');
        // strip fancy apostrophes
        id = id.replace("'", "").replace("’", "").replace("‘", "").replace("´", "");
        // keep namespace separators
        id = id.replaceAll("[^a-z0-9_:]+", "_");
        if (id.startsWith("h:") || id.startsWith("m:")) id = id.substring(2);
        id = id.replaceAll("_+", "_").replaceAll("^_+|_+$", "");
        return id;
    }

    /**
     * Produces space-separated words and joins apostrophes, for example Farfetch'd becomes
     * farfetchd. norm() instead splits at apostrophes.
     */
    private static String normLoose(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        n = n.replace(':',' ').replace('/',' ').replace('_',' ').replace('-',' ')
                .replace("'", "").replace("’", "").replace("‘", "");
        n = n.replaceAll("[^a-z0-9]+", " ").trim();
        return n;
    }

    /** Try to resolve a move "label or id" to a normalized move id across Cobblemon variants. */
    private String resolveMoveIdLoose(String labelOrId) {
        // Tries the text as a move id first, then scans every move id, comparing translated labels
        // and raw ids under normLoose. Returns the id without its namespace, or null if nothing
        // matches. Each move costs up to three translation lookups.
        String v = nz(labelOrId);
        if (v.isEmpty()) return null;

        // 1) Try direct id → verify existence in TropiIndex
        String asId = normalizeId(v);
        // Only ids that TropiIndex actually knows are accepted at this stage.
        if (TropiIndex.INSTANCE.getMove(asId).isPresent()) return asId;

        // 2) Try match by translated labels (exact normalized compare)
        String needle = normLoose(v);
        class_2477 lang = class_2477.method_10517();
        for (String rawId : TropiIndex.INSTANCE.moveIds()) {
            String simple = rawId.contains(":") ? rawId.substring(rawId.indexOf(':') + 1) : rawId;
            String[] keys = {
                    "move.cobblemon." + simple,
                    "cobblemon.move." + simple,
                    "move.cobblemon." + simple + ".name"
            };
            for (String k : keys) {
                if (lang.method_4678(k)) {
                    String lab = class_2561.method_43471(k).getString();
                    if (normLoose(lab).equals(needle)) return simple;
                }
            }
            // also compare the raw id itself (users may type the id directly)
            if (normLoose(simple).equals(needle) || normLoose(rawId).equals(needle)) return simple;
        }

        return null;
    }


    /**
     * Each entry has the form "tag:move". The entry is kept only if the tag is all digits or is
     * egg, tm or tutor; for example, 12:thunder_shock keeps thunder_shock. The active form's moves
     * are used, and the base species' moves only if the form gave none.
     */
    private List<Opt> computeMoveOptions(String speciesId, String formId) {
        List<String> ids = new ArrayList<>();
        if (speciesId == null || speciesId.isBlank()) return List.of();

        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(base -> {
            JsonObject active = findActiveForm(base, formId);

            Consumer<JsonObject> read = js -> {
                if (js == null || !js.has("moves")) return;
                JsonArray arr = js.getAsJsonArray("moves");
                for (JsonElement el : arr) {
                    if (!el.isJsonPrimitive()) continue;
                    String raw = el.getAsString();
                    int c = raw.indexOf(':');
                    // Skips entries without a colon or with an empty tag.
                    if (c <= 0) continue;
                    String tag = raw.substring(0, c).trim().toLowerCase(Locale.ROOT);
                    String moveId = raw.substring(c + 1).trim();
                    if (!(tag.chars().allMatch(Character::isDigit) || "egg".equals(tag) || "tm".equals(tag) || "tutor".equals(tag)))
                        continue;
                    ids.add(normalizeId(moveId));
                }
            };

            read.accept(active);
            if (ids.isEmpty()) read.accept(base);
        });

        // Duplicates across learn methods collapse to one option before sorting by label.
        LinkedHashSet<String> uniq = new LinkedHashSet<>(ids);
        return uniq.stream()
                .map(id -> new Opt(id, translateMoveId(id)))
                .sorted(Comparator.comparing(o -> o.label))
                .toList();
    }



    /**
     * Abilities may be an array or an object whose values are ability ids; the object's keys are
     * ignored. The form's list is used first, and the base list only when the form gave none.
     */
    private List<Opt> computeAbilityOptions(String speciesId, String formId) {
        if (speciesId == null || speciesId.isBlank()) return List.of();
        LinkedHashSet<String> ids = new LinkedHashSet<>();

        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(base -> {
            JsonObject active = findActiveForm(base, formId);

            Consumer<JsonObject> read = jo -> {
                if (jo == null || !jo.has("abilities")) return;
                JsonElement el = jo.get("abilities");
                if (el.isJsonArray()) {
                    for (JsonElement e : el.getAsJsonArray())
                        if (e.isJsonPrimitive()) ids.add(normalizeId(e.getAsString()));
                } else if (el.isJsonObject()) {
                    for (var e : el.getAsJsonObject().entrySet())
                        if (e.getValue().isJsonPrimitive()) ids.add(normalizeId(e.getValue().getAsString()));
                }
            };

            read.accept(active);
            if (ids.isEmpty()) read.accept(base);
        });

        return ids.stream()
                .map(id -> new Opt(id, translateAbilityId(id)))
                .sorted(Comparator.comparing(o -> o.label))
                .toList();
    }

    /**
     * The species' own item list is added first, then every registry item that looks holdable.
     * Keys are full registry ids and putIfAbsent keeps the first label. The result is sorted by
     * label, so the species list's own order is lost. Runs over the whole item registry on each
     * call.
     */
    private List<Opt> computeItemOptions(String speciesId) {
        LinkedHashMap<String,String> idToLabel = new LinkedHashMap<>();
        if (speciesId != null && !speciesId.isBlank()) {
            TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
                String[] keys = { "items", "held_items", "heldItems" };
                for (String k : keys) if (js.has(k) && js.get(k).isJsonArray())
                    for (var el : js.getAsJsonArray(k)) {
                        if (!el.isJsonPrimitive()) continue;
                        class_2960 rl = toItemRL(el.getAsString());
                        if (rl == null) continue;
                        class_1792 itm = class_7923.field_41178.method_10223(rl);
                        if (itm != null) idToLabel.putIfAbsent(rl.toString(), itm.method_7848().getString());
                    }
            });
        }

        for (class_1792 it : class_7923.field_41178) {
            class_2960 key = class_7923.field_41178.method_10221(it);
            if (key == null) continue;

            boolean isCobblemon = "cobblemon".equals(key.method_12836());
            // An item counts as tagged when any of its tags lies in the cobblemon namespace and
            // has a path starting with held/.
            boolean taggedHeld = it.method_40131().method_40228().anyMatch(tag -> {
                class_2960 tl = tag.comp_327();
                return "cobblemon".equals(tl.method_12836()) && tl.method_12832().startsWith("held/");
            });
            // The class-name and method-name checks apply only to cobblemon items. Items in other
            // namespaces qualify only through the tag.
            boolean classLooksHeld = isCobblemon && it.getClass().getName().contains(".item.held.");

            boolean hasHeldMethod = false;
            if (isCobblemon && !taggedHeld && !classLooksHeld) {
                try {
                    for (var m : it.getClass().getMethods()) {
                        String n = m.getName();
                        if (n.equals("getHeldEffect") || n.equals("heldEffect") || n.equals("getEffectWhenHeld")) {
                            hasHeldMethod = true;
                            break;
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Items from the species list were added above without this test; only registry items
            // are filtered here.
            if (!(taggedHeld || classLooksHeld || hasHeldMethod)) continue;
            idToLabel.putIfAbsent(key.toString(), it.method_7848().getString());
        }

        return idToLabel.entrySet().stream()
                .map(e -> new Opt(e.getKey(), e.getValue()))
                .sorted(Comparator.comparing(o -> o.label))
                .toList();
    }



    /**
     * Without a species, all 25 fallback natures are offered. With a species, its natures array is
     * used, falling back to the full list when that array is absent or empty.
     */
    private List<Opt> computeNatureOptions(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) {
            return FALLBACK_NATURE_IDS.stream()
                    .map(id -> new Opt(id, translateNatureId(id)))
                    .sorted(Comparator.comparing(o -> o.label))
                    .toList();
        }

        LinkedHashSet<String> ids = new LinkedHashSet<>();
        TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
            if (js.has("natures")) {
                var arr = js.getAsJsonArray("natures");
                for (var e : arr) if (e.isJsonPrimitive()) ids.add(normalizeId(e.getAsString()));
            }
        });
        if (ids.isEmpty()) ids.addAll(FALLBACK_NATURE_IDS);

        return ids.stream()
                .map(id -> new Opt(id, translateNatureId(id)))
                .sorted(Comparator.comparing(o -> o.label))
                .toList();
    }

    // Fallback nature list if the species json doesn't specify allowed natures
    private static final List<String> FALLBACK_NATURE_IDS = List.of(
            "hardy","lonely","brave","adamant","naughty","bold","docile","relaxed","impish","lax",
            "timid","hasty","serious","jolly","naive","modest","mild","quiet","bashful","rash",
            "calm","gentle","sassy","careful","quirky"
    );

    /**
     * These natures show the neutral note instead of a raise/lower line.
     */
    private static final Set<String> NEUTRAL_NATURES =
            Set.of("hardy","docile","serious","bashful","quirky");

    /** Up/Down pairs for each nature id (lowercase, normalized). */
    public static final Map<String,String[]> NATURE_EFFECTS = Map.ofEntries(
            Map.entry("adamant",  new String[]{"atk","spa"}),
            Map.entry("brave",    new String[]{"atk","spe"}),
            Map.entry("lonely",   new String[]{"atk","def"}),
            Map.entry("naughty",  new String[]{"atk","spd"}),
            Map.entry("bold",     new String[]{"def","atk"}),
            Map.entry("impish",   new String[]{"def","spa"}),
            Map.entry("lax",      new String[]{"def","spd"}),
            Map.entry("relaxed",  new String[]{"def","spe"}),
            Map.entry("modest",   new String[]{"spa","atk"}),
            Map.entry("mild",     new String[]{"spa","def"}),
            Map.entry("quiet",    new String[]{"spa","spe"}),
            Map.entry("rash",     new String[]{"spa","spd"}),
            Map.entry("calm",     new String[]{"spd","atk"}),
            Map.entry("gentle",   new String[]{"spd","def"}),
            Map.entry("careful",  new String[]{"spd","spa"}),
            Map.entry("sassy",    new String[]{"spd","spe"}),
            Map.entry("hasty",    new String[]{"spe","def"}),
            Map.entry("jolly",    new String[]{"spe","spa"}),
            Map.entry("naive",    new String[]{"spe","spd"}),
            Map.entry("timid",    new String[]{"spe","atk"})
    );

    /** Returns a short text naming the stat a nature raises and lowers, or a neutral note. */
    public static class_2561 natureEffectText(String id) {
        // Ids are normalized before lookup, so Adamant becomes adamant and yields the atk raise
        // and spa drop, shown through ui.team.stat.atk and ui.team.stat.spa. Unknown ids give
        // empty text.
        if (id == null || id.isBlank()) return class_2561.method_43473();
        String norm = normalizeId(id);
        if (NEUTRAL_NATURES.contains(norm))
            return class_2561.method_43471("ui.team.editor.nature.neutral");

        String[] pair = NATURE_EFFECTS.get(norm);
        if (pair == null) return class_2561.method_43473();

        class_2561 boost = class_2561.method_43471("ui.team.stat." + pair[0]);
        class_2561 lower = class_2561.method_43471("ui.team.stat." + pair[1]);

        return class_2561.method_43469("ui.team.editor.nature.effect", boost, lower);
    }

    /**
     * Keyed by normalized type id and read only through typeColor.
     */
    private static final Map<String, Integer> TYPE_COLORS = Map.ofEntries(
            Map.entry("normal",   0xA8A77A),
            Map.entry("fire",     0xEE8130),
            Map.entry("water",    0x6390F0),
            Map.entry("electric", 0xF7D02C),
            Map.entry("grass",    0x7AC74C),
            Map.entry("ice",      0x96D9D6),
            Map.entry("fighting", 0xC22E28),
            Map.entry("poison",   0xA33EA1),
            Map.entry("ground",   0xE2BF65),
            Map.entry("flying",   0xA98FF3),
            Map.entry("psychic",  0xF95587),
            Map.entry("bug",      0xA6B91A),
            Map.entry("rock",     0xB6A136),
            Map.entry("ghost",   0x735797),
            Map.entry("dragon",   0x6F35FC),
            Map.entry("dark",     0x705746),
            Map.entry("steel",    0xB7B7CE),
            Map.entry("fairy",    0xD685AD)
    );

    /**
     * Binds the texture first so the texture manager has it before the lookup, then turns off both
     * filtering flags. A missing texture is skipped.
     */
    private static void noBlurNoMipmap(class_2960 rl) {
        class_1060 tm = class_310.method_1551().method_1531();
        tm.method_22813(rl);
        class_1044 tex = tm.method_4619(rl);
        if (tex != null) tex.method_4527(false, false);
    }

    /**
     * Like normLoose, but apostrophes become word breaks; for example, Farfetch'd becomes
     * "farfetch d". Used by filtering and strict resolution.
     */
    private static String norm(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT);
        n = n.replace(':',' ').replace('/',' ').replace('_',' ').replace('-',' ');
        n = n.replaceAll("[^a-z0-9]+"," ").trim();
        return n;
    }

    /**
     * Drops excluded ids, then keeps options whose normalized label or id contains the query; for
     * example, "thun" matches Thunderbolt. Source order is kept and at most 24 results are
     * returned. A blank query keeps the first 24.
     */
    private static List<Opt> filterOptions(List<Opt> src, String q, Set<String> excludeIdsLower) {
        String qq = norm(q);
        return src.stream()
                .filter(o -> !excludeIdsLower.contains(o.id.toLowerCase(Locale.ROOT)))
                .filter(o -> {
                    if (qq.isEmpty()) return true;
                    String lab = norm(o.label), id = norm(o.id);
                    if (lab.contains(qq) || id.contains(qq)) return true;
                    for (String t : lab.split(" ")) if (!t.isEmpty() && t.startsWith(qq)) return true;
                    for (String t : id.split(" ")) if (!t.isEmpty() && t.startsWith(qq)) return true;
                    return false;
                })
                .limit(24)
                .collect(Collectors.toList());
    }

    /**
     * An exact id (case-insensitive) or an exact normalized label wins immediately. Otherwise
     * exactly one prefix match is required. Example with Thunder and Thunderbolt: "Thunder" gives
     * thunder, "Thunderb" gives thunderbolt, and "Thun" has two hits and gives null.
     */
    private static String strictResolveByLabel(List<Opt> opts, String labelOrId) {
        String v = nz(labelOrId); if (v.isEmpty()) return null;
        String nv = norm(v);
        for (Opt o : opts) if (o.id.equalsIgnoreCase(v) || norm(o.label).equals(nv)) return o.id;
        String candidate = null; int hits = 0;
        for (Opt o : opts)
            if (norm(o.label).startsWith(nv) || norm(o.id).startsWith(nv)) { candidate = o.id; if (++hits > 1) break; }
        return hits == 1 ? candidate : null;
    }

    /**
     * Trims as well as replacing null, so padded text compares and parses as its trimmed form.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }
    /**
     * Any text that does not parse after trimming, including empty text, returns def.
     */
    private static int parseInt(String s, int def) { try { return Integer.parseInt(nz(s)); } catch (Exception e) { return def; } }

    @Override public void method_25432() {}

    /**
     * Only species JSON that explicitly marks the species genderless limits it to genderless. A
     * missing or blank species id gets male and female.
     */
    private List<String> computeGenderOptions(String speciesId) {
        final boolean[] genderless = {false};
        if (speciesId != null && !speciesId.isBlank()) {
            TropiIndex.INSTANCE.getSpecies(speciesId).ifPresent(js -> {
                // catch a few likely shapes
                if (js.has("genderless") && js.get("genderless").getAsBoolean()) genderless[0] = true;
                // The values returned here double as translation key suffixes for the gender
                // button.
                if (js.has("gender") && js.get("gender").getAsString().equalsIgnoreCase("genderless")) genderless[0] = true;
            });
        }
        // Only an explicitly genderless species is limited to genderless; all others get Male/Female.
        if (genderless[0]) return List.of("genderless");
        return List.of("male", "female");
    }

    private static int[] getIntArrayField(Object o, String name, int len) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            int[] arr = (int[]) f.get(o);
            if (arr == null || arr.length < len) return new int[len];
            return arr;
        } catch (Throwable ignored) {
            return new int[len];
        }
    }

    private static void setIntArrayField(Object o, String name, int[] val) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, val);
        } catch (Throwable ignored) {}
    }

    /**
     * The input is normalized and resolved, and only ids present in the item registry are
     * returned. A bare name tries the cobblemon namespace and then minecraft; for example,
     * Leftovers becomes cobblemon:leftovers, or minecraft:leftovers if only that exists, or else
     * null.
     */
    private static class_2960 toItemRL(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String v = normalizeId(raw);
        class_2960 rl = v.contains(":") ? class_2960.method_12829(v) : class_2960.method_60655("cobblemon", v);
        if (rl == null) return null;
        if (class_7923.field_41178.method_10250(rl)) return rl;


        if (!v.contains(":")) {
            class_2960 alt = class_2960.method_60655("minecraft", v);
            if (class_7923.field_41178.method_10250(alt)) return alt;
        }
        return null;
    }

    /**
     * A blank type shows a dash. Otherwise the first existing translation key is used, falling
     * back to the beautified id.
     */
    private static String translateTypeId(String raw) {
        if (raw == null || raw.isBlank()) return "—";
        String id = normalizeId(raw);
        class_2477 lang = class_2477.method_10517();
        String[] candidates = {
                "type.cobblemon." + id,
                "cobblemon.type." + id,
                "telvaza.type." + id
        };
        for (String k : candidates) if (lang.method_4678(k)) return class_2561.method_43471(k).getString();
        return beautify(id);
    }

    /**
     * Uses the same lookup order as translateTypeId, but with move-category keys.
     */
    private static String translateCategoryId(String raw) {
        if (raw == null || raw.isBlank()) return "—";
        String id = normalizeId(raw);
        class_2477 lang = class_2477.method_10517();
        String[] candidates = {
                "move.category.cobblemon." + id,
                "cobblemon.move.category." + id,
                "telvaza.category." + id
        };
        for (String k : candidates) if (lang.method_4678(k)) return class_2561.method_43471(k).getString();
        return beautify(id);
    }

    /**
     * Pairs the id stored on Apply with the label that is shown and matched. Items use full
     * registry ids, and the base form uses "".
     */
    private static final class Opt {
        final String id, label;
        Opt(String id, String label) { this.id = id; this.label = label; }
    }
}
