/*
 * Resolves the query in the constructor, loads that species' JSON from TropiIndex, records a view
 * and turns the JSON, the spawn entries, loot tables and encounter counts into a flat list of text
 * lines, with links keyed by line index. init sizes the panel from the GUI scale, adds the back,
 * favourite and shiny buttons and builds the model; it runs again on each resize. Each render
 * draws the header, the clipped model and the scrolled, wrapped lines, and rebuilds clickRects and
 * maxScroll, which the click and scroll handlers then read. A click on a link opens a new page
 * with this one as parent.
 */
package com.telvaza.client.ui;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.client.gui.summary.widgets.ModelWidget;
import com.cobblemon.mod.common.pokemon.RenderablePokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.telvaza.client.TelvaZaClient;
import com.telvaza.client.tracking.PokemonEncounterTracker;
import com.telvaza.data.TropiBiomeDetails;
import com.telvaza.data.TropiBiomeRuntime;
import com.telvaza.data.TropiIndex;
import com.telvaza.search.FuzzySpeciesResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_1959;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_6880;

import static com.telvaza.client.ui.TelvaZaCommons.tr;

/**
 * The wiki's page for one species: a header (name, type chips, mod, favourite star, shiny toggle
 * for the model preview) over scrollable sections. Sections are lines; a "[...]" line heads a
 * section, and an evolution line opens that species' page.
 */
public class TelvaZaDetailScreen extends class_437 {

    /**
     * Where closing goes; a linked page gets this screen as parent, so its back returns here.
     */
    private final class_437 parent;
    /**
     * Trimmed and never null; only shown again in the not-found message.
     */
    private final String query;
    /** Full id ("cobblemon:bulbasaur"), or null when the query names no species. */
    private final String speciesId;
    /**
     * An empty object when the id is unresolved or missing from TropiIndex, so every has() check
     * fails and that section is skipped.
     */
    private final JsonObject json;
    private TelvaZaCommons.ClientStore store;

    /**
     * Lines in draw order; one wrapped in brackets heads a section, and drop lines keep raw item
     * ids for drawing to replace.
     */
    private final List<String> lines = new ArrayList<>();
    /** Line index to the species its click opens. */
    private final Map<Integer, String> links = new HashMap<>();
    /** Rebuilt every frame from the lines drawn, so clicks match the current scroll. */
    private final List<TelvaZaCommons.Rect> clickRects = new ArrayList<>();

    /**
     * Created in init only for a resolved species.
     */
    private TelvaZaCommons.StarButton star;
    private TelvaZaCommons.ShinyButton shiny;
    private ModelWidget model;

    private int mainX, mainY, mainW, mainH;
    /**
     * Scroll offset in pixels; maxScroll is measured by render, so it is 0 until the first frame.
     */
    private int scrollY = 0, maxScroll = 0;
    /**
     * HEAD_H is the header height above both model and sections, FOOT_H the strip kept for the
     * back button, and ITEM_LINE_H the first row of a line drawn with an item icon.
     */
    private static final int HEAD_H = 64, LINE_H = 11, ITEM_LINE_H = 18, MODEL_W = 96, FOOT_H = 40;

    public TelvaZaDetailScreen(String query, class_437 parent) {
        super(class_2561.method_43471("screen.telvaza.detail.title"));
        this.parent = parent;
        this.query = query == null ? "" : query.trim();
        // The resolver knows the indexed species; a query it can't place is tried as typed
        // against the species registry.
        String id = FuzzySpeciesResolver.resolve(this.query);
        if (id == null) {
            // A query without a namespace is tried under cobblemon; rl is null-checked because the
            // parse can fail on text that is no valid id.
            class_2960 rl = class_2960.method_12829(this.query.contains(":") ? this.query : "cobblemon:" + this.query);
            if (rl != null && PokemonSpecies.INSTANCE.getByIdentifier(rl) != null) id = rl.toString();
        }
        this.speciesId = id;
        this.json = id == null ? new JsonObject() : TropiIndex.INSTANCE.getSpecies(id).orElseGet(JsonObject::new);
        if (id != null) {
            // Only a resolved species records a view, under its translated name, before the lines
            // are built once for the page's life.
            TelvaZaCommons.ClientStore.load().recordView(id, TelvaZaCommons.translateSpeciesId(id));
            buildLines();
        }
    }

    @Override
    protected void method_25426() {
        // Reloaded on each init, so a favourite or view recorded by a page opened from here is
        // not overwritten by a stale copy when this page saves.
        this.store = TelvaZaCommons.ClientStore.load();
        // GUI scale rounded and at least 1; it sets the padding and how much of the width the
        // panel takes.
        int scale = (int) Math.max(1L, Math.round(this.field_22787.method_22683().method_4495()));
        // 6 pixels at scale 1, 8 at scale 2, 10 at scale 3.
        int pad = Math.max(6, 6 + (scale - 1) * 2);
        int usableW = this.field_22789 - pad * 2, usableH = this.field_22790 - pad * 2;
        float ratio = switch (scale) { case 1 -> 0.62f; case 2 -> 0.54f; case 3 -> 0.46f; default -> 0.42f; };
        // Width is a share of the usable width kept between 380 and 720: at scale 2 with 944
        // usable pixels, 944 * 0.54 gives 509.
        this.mainW = Math.max(380, Math.min((int) (usableW * ratio), 720));
        // Height is 75% of the usable height, capped by it and by 640, and at least 220: 500
        // usable pixels give 375.
        this.mainH = Math.max(220, Math.min(Math.min(usableH, 640), (int) (usableH * 0.75f)));
        this.mainX = (this.field_22789 - mainW) / 2;
        this.mainY = (this.field_22790 - mainH) / 2;

        this.method_37063(class_4185.method_46430(class_5244.field_24334, b -> this.method_25419())
                .method_46434(mainX + mainW - 82, mainY + mainH - 32, 70, 20).method_46431());
        // A page with no species keeps only the back button; star, shiny and model stay unset, and
        // render checks speciesId before using them.
        if (speciesId == null) return;

        // Favouriting writes to this screen's store, then reloads the client's shared copy so
        // other screens see it.
        star = this.method_37063(new TelvaZaCommons.StarButton(mainX + mainW - 60, mainY + 10, 20, 20,
                TelvaZaCommons.TEX_STAR_EMPTY, TelvaZaCommons.TEX_STAR_HOVER, TelvaZaCommons.TEX_STAR_FILLED,
                fav -> { store.setFavorite(speciesId, fav); TelvaZaClient.reloadClientStore(); }));
        star.setToggled(store.isFavorite(speciesId));
        // init repeats on resize and the buttons are rebuilt, so the shiny state is read from the
        // old button before it is replaced.
        boolean wasShiny = shiny != null && shiny.isToggled();
        shiny = this.method_37063(new TelvaZaCommons.ShinyButton(mainX + mainW - 36, mainY + 10, 20, 20,
                TelvaZaCommons.TEX_SHINY, TelvaZaCommons.TEX_SHINY_H, TelvaZaCommons.TEX_SHINY_P, s -> buildModel()));
        shiny.setToggled(wasShiny);
        // Runs after shiny exists, as buildModel reads its state.
        buildModel();
    }

    /** The preview model; a gendered id without a species of its own shows its base species. */
    private void buildModel() {
        // Only reached with a non-null speciesId.
        class_2960 rl = class_2960.method_12829(speciesId);
        Set<String> aspects = new HashSet<>();
        Species sp = PokemonSpecies.INSTANCE.getByIdentifier(rl);
        String base = TelvaZaCommons.baseGenderPath(rl.method_12832());
        // When the id's own path is no species but differs from its base gender path, the base
        // species is shown with a gender aspect: a path ending in f or ♀ gets female, any other
        // male.
        if (sp == null && !base.equals(rl.method_12832())) {
            sp = PokemonSpecies.INSTANCE.getByIdentifier(class_2960.method_12829(rl.method_12836() + ":" + base));
            aspects.add(rl.method_12832().endsWith("f") || rl.method_12832().endsWith("♀") ? "female" : "male");
        }
        if (shiny.isToggled()) aspects.add("shiny");
        // model stays null when neither id names a species; render then draws only the empty
        // backdrop.
        model = sp == null ? null : new ModelWidget(mainX + 16, mainY + HEAD_H, MODEL_W, MODEL_W,
                new RenderablePokemon(sp, aspects, class_1799.field_8037), 2.0f, 25.0f, -1.0, false, false);
    }

    private void buildLines() {
        // Path without namespace; evolution results and spawn entries are matched against it.
        String path = speciesId.substring(speciesId.indexOf(':') + 1);

        if (json.has("baseStats") && json.get("baseStats").isJsonObject()) {
            lines.add("[" + tr("screen.telvaza.detail.base_stats") + "]");
            // The total sums every entry in JSON order, e.g. 45, 49, 49, 65, 65 and 45 give 318.
            int total = 0;
            for (var e : json.getAsJsonObject("baseStats").entrySet()) {
                lines.add(tr("screen.telvaza.detail.stat." + e.getKey()) + ": " + e.getValue().getAsInt());
                total += e.getValue().getAsInt();
            }
            lines.add(tr("screen.telvaza.detail.stat.total") + ": " + total);
        }

        if (json.has("abilities") && json.get("abilities").isJsonArray()) {
            lines.add("[" + tr("screen.telvaza.detail.abilities") + "]");
            for (JsonElement el : json.getAsJsonArray("abilities")) {
                String a = el.getAsString();
                // A leading "h:" marks a hidden ability; it is stripped before lookup and shown as
                // a suffix instead.
                boolean hidden = a.startsWith("h:");
                if (hidden) a = a.substring(2);
                String desc = TelvaZaCommons.translateAbilityDesc(a);
                // A missing translation falls back to the index's desc; a description line is
                // added only when either gives text.
                if (desc.isEmpty()) desc = TropiIndex.INSTANCE.getAbility(a).map(j -> str(j, "desc")).orElse("");
                lines.add("- " + TelvaZaCommons.translateAbilityId(a) + (hidden ? " (" + tr("screen.telvaza.detail.hidden") + ")" : ""));
                if (!desc.isEmpty()) lines.add("  " + desc);
            }
        }

        // What this species evolves from, with the conditions its pre-evolution gives, then what
        // it evolves into; each line opens that species' page.
        String pre = str(json, "preEvolution");
        JsonArray evos = json.has("evolutions") && json.get("evolutions").isJsonArray() ? json.getAsJsonArray("evolutions") : new JsonArray();
        // One header covers both directions; it is skipped when there is neither.
        if (!pre.isEmpty() || !evos.isEmpty()) lines.add("[" + tr("screen.telvaza.detail.evolutions") + "]");
        if (!pre.isEmpty()) {
            String preId = TelvaZaCommons.extractLeadingSpeciesId(pre);
            link(tr("screen.telvaza.detail.evolves_from", TelvaZaCommons.translateSpeciesId(preId)), preId);
            // The pre-evolution id may lack a namespace, so cobblemon is added before the lookup.
            JsonObject preJson = TropiIndex.INSTANCE.getSpecies(preId.contains(":") ? preId : "cobblemon:" + preId).orElseGet(JsonObject::new);
            if (preJson.has("evolutions")) for (JsonElement e : preJson.getAsJsonArray("evolutions")) {
                // Only the pre-evolution's entries whose result leads with this species' path give
                // conditions, indented under the link line.
                if (!TelvaZaCommons.extractLeadingSpeciesId(str(e.getAsJsonObject(), "result")).equals(path)) continue;
                for (String c : TelvaZaCommons.formatEvolutionConditionsAsLines(evoConditions(e.getAsJsonObject()))) lines.add("  " + c);
            }
        }
        for (JsonElement e : evos) {
            String cond = evoConditions(e.getAsJsonObject());
            // Built as "- result (conditions)"; the link target is taken from this raw text before
            // the id is replaced by a name.
            String raw = "- " + str(e.getAsJsonObject(), "result") + (cond.isEmpty() ? "" : " (" + cond + ")");
            link(TelvaZaCommons.localizeEvolutionConditionLine(TelvaZaCommons.replaceLeadingSpeciesIdWithName(raw)),
                    TelvaZaCommons.extractLeadingSpeciesId(raw));
        }

        // Spawn files hold their entries under "spawns"; a lone entry stands for itself.
        List<JsonObject> spawns = new ArrayList<>();
        // The shared list is copied while holding its own lock, and all later filtering works on
        // the local copy.
        List<JsonObject> all = TropiIndex.INSTANCE.getSpawnEntriesUnsafe();
        synchronized (all) {
            for (JsonObject o : all) {
                if (o.has("spawns") && o.get("spawns").isJsonArray()) o.getAsJsonArray("spawns").forEach(s -> spawns.add(s.getAsJsonObject()));
                else spawns.add(o);
            }
        }
        // Keeps entries whose pokemon id, namespace dropped, equals path, so the same path under
        // any namespace matches.
        spawns.removeIf(s -> {
            String p = TelvaZaCommons.extractLeadingSpeciesId(str(s, "pokemon"));
            return !p.substring(p.indexOf(':') + 1).equals(path);
        });
        class_310 mc = class_310.method_1551();
        // The biome at the player's position, or null when there is no player or world; it decides
        // which biome lines get the here mark.
        class_6880<class_1959> here = mc.field_1724 == null || mc.field_1687 == null ? null : mc.field_1687.method_23753(mc.field_1724.method_24515());
        if (!spawns.isEmpty()) lines.add("[" + tr("screen.telvaza.detail.spawns") + "]");
        for (JsonObject s : spawns) {
            JsonObject cond = s.has("condition") && s.get("condition").isJsonObject() ? s.getAsJsonObject("condition") : new JsonObject();
            String time = str(cond, "timeRange");
            // Each entry reads bucket · level · context, with the time appended when timeRange is
            // set.
            lines.add("- " + TelvaZaCommons.ucFirst(str(s, "bucket")) + " · " + tr("screen.telvaza.detail.level", str(s, "level"))
                    + " · " + tr("telvaza.context." + str(s, "context")) + (time.isEmpty() ? "" : " · " + TelvaZaCommons.localizeTimeKey(time)));
            if (cond.has("biomes")) for (JsonElement b : cond.getAsJsonArray("biomes")) {
                String sel = b.getAsString();
                // world: and map: selectors are matched against the current world, any other
                // against the player's biome.
                boolean isHere = sel.startsWith("world:") || sel.startsWith("map:")
                        ? TropiBiomeRuntime.worldMatchesSelector(sel) : TropiBiomeRuntime.biomeMatchesSelector(here, sel);
                lines.add("  " + TropiBiomeDetails.INSTANCE.localizedTagName(sel) + (isHere ? " " + tr("screen.telvaza.detail.here") : ""));
                // A tag selector also lists its members on an extra, deeper-indented line.
                if (sel.startsWith("#")) lines.add("    " + String.join(", ", TropiBiomeDetails.linesForTag(sel)));
            }
            if (s.has("presets")) for (JsonElement p : s.getAsJsonArray("presets")) {
                List<String> blocks = TropiBiomeDetails.INSTANCE.getBlocksForPreset(p.getAsString());
                // A preset adds a line only when it has blocks.
                if (!blocks.isEmpty()) lines.add("  " + tr("screen.telvaza.detail.preset", p.getAsString()) + " " + String.join(" · ", blocks));
            }
        }

        // Drops keep their item ids here: drawing names them and shows the item.
        JsonObject drops = json.has("drops") && json.get("drops").isJsonObject() ? json.getAsJsonObject("drops") : new JsonObject();
        JsonArray entries = drops.has("entries") ? drops.getAsJsonArray("entries") : new JsonArray();
        Optional<JsonObject> loot = TropiIndex.INSTANCE.findLootForSpecies(speciesId);
        if (!entries.isEmpty() || loot.isPresent()) lines.add("[" + tr("screen.telvaza.detail.drops") + "]");
        for (JsonElement el : entries) {
            JsonObject d = el.getAsJsonObject();
            // Quantity is the range, else the fixed quantity, else 1; the chance defaults to 100%.
            String qty = d.has("quantityRange") ? str(d, "quantityRange") : d.has("quantity") ? str(d, "quantity") : "1";
            lines.add("- " + str(d, "item") + " x" + qty + " · " + pct(d.has("percentage") ? d.get("percentage").getAsDouble() : 100));
        }
        // Each pool is read separately, and its entries are listed with chances relative to that
        // pool.
        loot.ifPresent(l -> {
            for (JsonElement pool : l.getAsJsonArray("pools")) {
                if (!pool.getAsJsonObject().has("entries")) continue;
                // A roll picks one entry by weight (1 when unset).
                double totalWeight = 0;
                // Weights are summed over all entries, including unnamed ones that are not listed,
                // so each listed chance is its share of the pool: weights 3 and 1 give 75.0% and
                // 25.0%.
                for (JsonElement en : pool.getAsJsonObject().getAsJsonArray("entries")) totalWeight += weight(en.getAsJsonObject());
                for (JsonElement en : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject e = en.getAsJsonObject();
                    if (!e.has("name")) continue;
                    String count = "1";
                    double chance = weight(e) / totalWeight;
                    // A set_count gives either a fixed count or a min-max range; when several
                    // appear, the last one wins.
                    if (e.has("functions")) for (JsonElement f : e.getAsJsonArray("functions")) {
                        JsonElement c = f.getAsJsonObject().get("count");
                        if (!str(f.getAsJsonObject(), "function").endsWith("set_count") || c == null) continue;
                        count = c.isJsonObject() ? c.getAsJsonObject().get("min").getAsInt() + "-" + c.getAsJsonObject().get("max").getAsInt() : String.valueOf(c.getAsInt());
                    }
                    // A random chance may sit on the pool or on the entry.
                    for (JsonObject holder : List.of(pool.getAsJsonObject(), e)) {
                        // Each random_chance multiplies in: a 25% share with a pool chance of 0.5
                        // shows 12.5%.
                        if (holder.has("conditions")) for (JsonElement c : holder.getAsJsonArray("conditions"))
                            if (str(c.getAsJsonObject(), "condition").contains("random_chance")) chance *= c.getAsJsonObject().get("chance").getAsDouble();
                    }
                    lines.add("- " + str(e, "name") + " x" + count + " · " + pct(chance * 100));
                }
            }
        });

        if (json.has("moves") && json.get("moves").isJsonArray()) {
            lines.add("[" + tr("screen.telvaza.detail.moves") + "]");
            // Entries read "how:move", e.g. "1:tackle" (level 1) or "tm:swift".
            for (JsonElement el : json.getAsJsonArray("moves")) {
                String raw = el.getAsString();
                // With no colon c is -1, so id is the whole entry and no prefix is shown; c = 0
                // also shows none.
                int c = raw.indexOf(':');
                String id = raw.substring(c + 1);
                Optional<JsonObject> mv = TropiIndex.INSTANCE.findMove(id);
                String type = mv.map(m -> str(m, "type")).orElse("");
                // Moves missing from the index, or with power 0, show no type or no power.
                int power = mv.map(m -> m.has("power") ? m.get("power").getAsInt() : 0).orElse(0);
                lines.add("- " + (c > 0 ? raw.substring(0, c) + ": " : "") + TelvaZaCommons.translateMoveId(id)
                        + (type.isEmpty() ? "" : " · " + TelvaZaCommons.translateTypePath(type.toLowerCase(Locale.ROOT)))
                        + (power > 0 ? " · " + power : ""));
            }
        }

        // Encounter counts are always listed, even when every other section is empty.
        lines.add("[" + tr("screen.telvaza.detail.encounters") + "]");
        lines.add(tr("screen.telvaza.detail.encountered", PokemonEncounterTracker.getEncountered(speciesId)));
        lines.add(tr("screen.telvaza.detail.defeated", PokemonEncounterTracker.getDefeated(speciesId)));
    }

    private void link(String line, String targetId) {
        // The key is the index the line is about to take, which is the index render looks up.
        links.put(lines.size(), targetId);
        lines.add(line);
    }

    /** An evolution's variant, item and requirements as the condition tokens the formatters read. */
    private static String evoConditions(JsonObject evo) {
        List<String> t = new ArrayList<>();
        String variant = str(evo, "variant");
        // level_up adds nothing; any other variant becomes "context" followed by its name.
        if (!variant.isEmpty() && !variant.equals("level_up")) { t.add("context"); t.add(variant); }
        // requiredContext is shown through the item translation.
        if (evo.has("requiredContext")) t.add(TelvaZaCommons.translateItemId(str(evo, "requiredContext")));
        if (evo.has("requirements")) for (JsonElement r : evo.getAsJsonArray("requirements")) {
            JsonObject o = r.getAsJsonObject();
            switch (str(o, "variant")) {
                case "level" -> { t.add("level"); t.add(str(o, "minLevel")); }
                case "friendship" -> { t.add("friendship"); t.add(str(o, "amount")); }
                case "time_range" -> { t.add("time_range"); t.add(str(o, "range")); }
                case "biome" -> { t.add("biome"); t.add(TropiBiomeDetails.INSTANCE.localizedTagName(str(o, "biomeCondition"))); }
                case "has_move" -> { t.add("move"); t.add(str(o, "move")); }
                case "has_move_type" -> { t.add("has_move_type"); t.add(str(o, "type")); }
                // Any isThundering key, whatever its value, gives thunder; otherwise rain.
                case "weather" -> { t.add("weather"); t.add(o.has("isThundering") ? "thunder" : "rain"); }
                // Unknown requirement variants add only their name.
                default -> t.add(str(o, "variant"));
            }
        }
        // A trade variant with a level 16 requirement yields "context, trade, level, 16".
        return String.join(", ", t);
    }

    private static String str(JsonObject o, String k) {
        // Absent or non-primitive values read as "", so callers test isEmpty instead of null.
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
    }

    /**
     * Entries without a weight count as 1.
     */
    private static double weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsDouble() : 1; }

    /**
     * Locale.ROOT keeps a dot as decimal mark: 12.5 gives "12.5%".
     */
    private static String pct(double v) { return String.format(Locale.ROOT, "%.1f%%", v); }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void method_25394(class_332 gg, int mouseX, int mouseY, float partialTick) {
        // Blending is enabled and the shader colour reset to white before the panel texture is
        // drawn.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        gg.method_25290(TelvaZaCommons.TEX_MAIN_DETAIL, mainX, mainY, 0f, 0f, mainW, mainH, mainW, mainH);

        int x = mainX + 16, y = mainY + 14;
        // Cleared every frame, even on the not-found page, so no click rect outlives its line.
        clickRects.clear();
        if (speciesId == null) {
            gg.method_51433(this.field_22793, tr("screen.telvaza.detail.not_found", query), x, y, 0xFFFFFF, false);
            super.method_25394(gg, mouseX, mouseY, partialTick);
            return;
        }
        // nameEnd is the x after the name, so the mod name follows 8 pixels further right.
        int nameEnd = gg.method_51433(this.field_22793, TelvaZaCommons.translateSpeciesId(speciesId), x, y, 0xFFFFFF, false);
        gg.method_51433(this.field_22793, TelvaZaCommons.niceModName(speciesId.substring(0, speciesId.indexOf(':'))), nameEnd + 8, y, 0xC7CAD0, false);
        TelvaZaCommons.drawTypeChips(gg, this.field_22793, TelvaZaCommons.localizedTypesFromJsonOrApi(json, speciesId), x, y + 16, 20);

        gg.method_25290(TelvaZaCommons.TEX_MAIN_SPLIT, x, mainY + HEAD_H, 0f, 0f, MODEL_W, MODEL_W, MODEL_W, MODEL_W);
        if (model != null) {
            // Clipped to the model square, with depth test on for the model; the clip is removed
            // right after.
            gg.method_44379(x, mainY + HEAD_H, x + MODEL_W, mainY + HEAD_H + MODEL_W);
            RenderSystem.enableDepthTest();
            model.method_25394(gg, mouseX, mouseY, partialTick);
            gg.method_44380();
        }

        // Sections: a line too wide is cut at a soft break and goes on after a wrap mark.
        int left = x + MODEL_W + 10, w = mainX + mainW - 16 - left, top = mainY + HEAD_H, bottom = mainY + mainH - FOOT_H;
        gg.method_44379(left, top, left + w, bottom);
        // Lines start scrollY above the top; those outside the area are still drawn but clipped.
        int ly = top - scrollY;
        for (int i = 0; i < lines.size(); i++) {
            String raw = lines.get(i);
            if (TelvaZaCommons.isHeaderLine(raw)) {
                // A header is a dark translucent bar LINE_H + 2 high and advances LINE_H + 4.
                gg.method_25294(left, ly, left + w, ly + LINE_H + 2, 0xAA000000);
                gg.method_51433(this.field_22793, TelvaZaCommons.stripHeaderMarks(raw), left + 4, ly + 2, 0xFFFFFF, false);
                ly += LINE_H + 4;
                continue;
            }
            // A line naming an item shows its icon, shifts the text 18 pixels and makes its first
            // row 18 high; item ids in the text then become names.
            class_1799 stack = TelvaZaCommons.findStackInRawLine(raw);
            String text = stack.method_7960() ? raw : TelvaZaCommons.replaceItemIdsWithNames(raw);
            int tx = left + 4, h = LINE_H, startY = ly;
            if (!stack.method_7960()) { gg.method_51427(stack, tx, ly + 1); tx += 18; h = ITEM_LINE_H; }
            String link = links.get(i);
            while (true) {
                // softCutIndex gives how much fits in the width left; the rest continues on the
                // next row after WRAP_MARK, and only the first row keeps the item height.
                int cut = TelvaZaCommons.softCutIndex(this.field_22793, text, left + w - tx);
                // Text is centred in its row by (h - font height) / 2 + 1; link lines are light
                // blue.
                gg.method_51433(this.field_22793, text.substring(0, cut), tx, ly + (h - this.field_22793.field_2000) / 2 + 1, link != null ? 0x8FD3FF : 0xDDDDDD, false);
                ly += h;
                h = LINE_H;
                if (cut >= text.length()) break;
                text = TelvaZaCommons.WRAP_MARK + text.substring(cut);
            }
            // A link's rect spans every row of its line at full width, in this frame's screen
            // coordinates.
            if (link != null) clickRects.add(new TelvaZaCommons.Rect(left, startY, w, ly - startY, link));
        }
        gg.method_44380();
        // ly + scrollY is where the content ends unscrolled; content ending at 600 with bottom at
        // 500 allows 100 pixels of scroll.
        maxScroll = Math.max(0, ly + scrollY - bottom);
        // Clamps the offset when the content or window has shrunk.
        scrollY = Math.min(scrollY, maxScroll);

        super.method_25394(gg, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Buttons get the click first.
        if (super.method_25402(mx, my, button)) return true;
        int top = mainY + HEAD_H, bottom = mainY + mainH - FOOT_H;
        for (var r : clickRects) {
            // Only the left button, and only inside the section area, since rects of lines
            // scrolled out of view are clipped but still in the list.
            if (button == 0 && my >= top && my < bottom && r.contains((int) mx, (int) my)) {
                // label holds the target species id, which the new page's constructor resolves
                // again.
                this.field_22787.method_1507(new TelvaZaDetailScreen(r.label, this));
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Horizontal input scrolls when there is no vertical amount.
        double delta = verticalAmount != 0 ? verticalAmount : horizontalAmount;
        if (mouseY >= mainY + HEAD_H && mouseY <= mainY + mainH - FOOT_H && mouseX >= mainX && mouseX <= mainX + mainW) {
            // 18 pixels per unit, kept between 0 and maxScroll.
            scrollY = (int) Math.max(0, Math.min(maxScroll, scrollY - delta * 18));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /** Closing returns to the page or screen that opened this one; from hold-to-look, to none. */
    @Override public void method_25419() { this.field_22787.method_1507(parent); }
}
