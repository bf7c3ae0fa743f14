/*
 * Compares two species by their base data and produces a winner label plus a step-by-step text
 * log. simulate looks both ids up in TropiIndex.INSTANCE and turns each JSON object into a
 * PokemonData through extractData. determineWinner then scores five categories in a fixed order:
 * total stats (2 points), speed (1), bulk (1), offense ratio (2) and type multiplier (3). Each
 * category appends translated lines to one shared log, and the higher total decides "left",
 * "right" or "tie". Type multipliers come from calculateTypeAdvantage, which reads the table that
 * TypeChart.standard builds.
 */
package com.telvaza.client.ui.compare;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.telvaza.data.TropiIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * Simulateur de combat entre deux Pokemon
 * Analyse leurs stats, types, et calcule un combat theorique
 */
public class BattleSimulator {

    /**
     * Result of simulate: winner is "left", "right", "tie", or null with status "error" and an
     * empty log; otherwise status is "success".
     */
    public static class BattleResult {
        public final String winner;
        public final String status;
        public final List<String> log;

        public BattleResult(String winner, String status, List<String> log) {
            this.winner = winner;
            this.status = status;
            this.log = log;
        }
    }

    /**
     * Scratch record filled once by extractData; when baseStats is absent, all six stats stay 0,
     * and types may be empty.
     */
    private static class PokemonData {
        String id;
        String name;
        int hp, atk, def, spa, spd, spe;
        List<String> types;
    }

    /**
     * Returns an error result, without touching the index, when either id is null or empty, and
     * also when either species is not found.
     */
    public static BattleResult simulate(String leftId, String rightId) {
        if (leftId == null || leftId.isEmpty() || rightId == null || rightId.isEmpty()) {
            return new BattleResult(null, "error", List.of());
        }

        Optional<JsonObject> leftOpt = TropiIndex.INSTANCE.getSpecies(leftId);
        Optional<JsonObject> rightOpt = TropiIndex.INSTANCE.getSpecies(rightId);
        if (leftOpt.isEmpty() || rightOpt.isEmpty()) {
            return new BattleResult(null, "error", List.of());
        }

        PokemonData left = extractData(leftId, leftOpt.get());
        PokemonData right = extractData(rightId, rightOpt.get());

        List<String> log = new ArrayList<>();
        String winner = determineWinner(left, right, log);

        return new BattleResult(winner, "success", log);
    }

    /**
     * Builds a PokemonData whose name is the translated species name, or the raw id when
     * translation finds nothing.
     */
    private static PokemonData extractData(String id, JsonObject json) {
        PokemonData data = new PokemonData();
        data.id = id;
        data.name = translateSpeciesId(id);

        // Recuperer les stats de base
        JsonObject stats = json.has("baseStats") ? json.getAsJsonObject("baseStats") : null;
        if (stats != null) {
            data.hp = getInt(stats, "hp", 45);
            data.atk = getInt(stats, "attack", 49);
            data.def = getInt(stats, "defence", 49);
            data.spa = getInt(stats, "special_attack", 65);
            data.spd = getInt(stats, "special_defence", 65);
            data.spe = getInt(stats, "speed", 45);
        }

        // Recuperer les types
        data.types = new ArrayList<>();
        if (json.has("primaryType")) {
            data.types.add(json.get("primaryType").getAsString());
        }
        // An empty secondaryType string is skipped, so a single-typed species gets a one-element
        // list.
        if (json.has("secondaryType") && !json.get("secondaryType").getAsString().isEmpty()) {
            data.types.add(json.get("secondaryType").getAsString());
        }

        return data;
    }

    /**
     * Falls back to def only when the key is absent, not when the stored value is unusual.
     */
    private static int getInt(JsonObject obj, String key, int def) {
        return obj.has(key) ? obj.get(key).getAsInt() : def;
    }

    /**
     * Appends every section to log in order and returns the side label. Category wins need a
     * strict lead, and some need a margin, so ties and near-ties award no points.
     */
    private static String determineWinner(PokemonData left, PokemonData right, List<String> log) {
        log.add("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.add(class_2561.method_43469("battle.sim.start", left.name, right.name).getString());
        log.add("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.add("");

        int leftScore = 0;
        int rightScore = 0;

        // 1. Analyse des stats totales
        log.add("▸ " + class_2561.method_43471("battle.sim.category.stats").getString());
        log.add("");

        // Base stat total; for example, 45+49+49+65+65+45 = 318 for a species that uses every
        // default.
        int leftBST = left.hp + left.atk + left.def + left.spa + left.spd + left.spe;
        int rightBST = right.hp + right.atk + right.def + right.spa + right.spd + right.spe;

        log.add(String.format("  %s: BST %d", left.name, leftBST));
        log.add(String.format("    HP:%d Atk:%d Def:%d SpA:%d SpD:%d Spe:%d",
            left.hp, left.atk, left.def, left.spa, left.spd, left.spe));
        log.add("");
        log.add(String.format("  %s: BST %d", right.name, rightBST));
        log.add(String.format("    HP:%d Atk:%d Def:%d SpA:%d SpD:%d Spe:%d",
            right.hp, right.atk, right.def, right.spa, right.spd, right.spe));
        log.add("");

        // Equal totals give no points to either side and log the shared value.
        if (leftBST > rightBST) {
            int diff = leftBST - rightBST;
            leftScore += 2;
            log.add(class_2561.method_43469("battle.sim.bst_win", left.name, diff).getString() + " [+2 pts]");
        } else if (rightBST > leftBST) {
            int diff = rightBST - leftBST;
            rightScore += 2;
            log.add(class_2561.method_43469("battle.sim.bst_win", right.name, diff).getString() + " [+2 pts]");
        } else {
            log.add(class_2561.method_43469("battle.sim.bst_equal", leftBST).getString());
        }
        log.add("");

        // 2. Vitesse
        log.add("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        log.add("");
        log.add("▸ " + class_2561.method_43471("battle.sim.category.speed").getString());
        log.add("");
        log.add(String.format("  %s: %d vitesse", left.name, left.spe));
        log.add(String.format("  %s: %d vitesse", right.name, right.spe));
        log.add("");

        if (left.spe > right.spe) {
            int diff = left.spe - right.spe;
            leftScore += 1;
            log.add(class_2561.method_43469("battle.sim.speed_win", left.name, diff).getString() + " [+1 pt]");
        } else if (right.spe > left.spe) {
            int diff = right.spe - left.spe;
            rightScore += 1;
            log.add(class_2561.method_43469("battle.sim.speed_win", right.name, diff).getString() + " [+1 pt]");
        } else {
            log.add(class_2561.method_43471("battle.sim.speed_equal").getString());
        }
        log.add("");

        // 3. Bulk (HP + Def + SpD)
        log.add("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        log.add("");
        log.add("▸ " + class_2561.method_43471("battle.sim.category.bulk").getString());
        log.add("");

        int leftBulk = left.hp + left.def + left.spd;
        int rightBulk = right.hp + right.def + right.spd;

        log.add(String.format("  %s: %d bulk (HP+Def+SpD)", left.name, leftBulk));
        log.add(String.format("  %s: %d bulk (HP+Def+SpD)", right.name, rightBulk));
        log.add("");

        // Bulk needs a 15% lead: against 200, a bulk of 230 is not enough (200 * 1.15 = 230),
        // while 231 wins 1 point.
        if (leftBulk > rightBulk * 1.15) {
            int diff = leftBulk - rightBulk;
            leftScore += 1;
            log.add(class_2561.method_43469("battle.sim.bulk_win", left.name, diff).getString() + " [+1 pt]");
        } else if (rightBulk > leftBulk * 1.15) {
            int diff = rightBulk - leftBulk;
            rightScore += 1;
            log.add(class_2561.method_43469("battle.sim.bulk_win", right.name, diff).getString() + " [+1 pt]");
        } else {
            log.add(class_2561.method_43471("battle.sim.bulk_equal").getString());
        }
        log.add("");

        // 4. Coverage offensive (ATK/SpA vs Defense/SpD adverses)
        log.add("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        log.add("");
        log.add("▸ " + class_2561.method_43471("battle.sim.category.offense").getString());
        log.add("");

        // Offense and defense are plain averages of the physical and special stats; for example,
        // atk 80 and spa 100 give 90.0.
        double leftOffense = (left.atk + left.spa) / 2.0;
        double rightOffense = (right.atk + right.spa) / 2.0;
        double leftDefense = (left.def + left.spd) / 2.0;
        double rightDefense = (right.def + right.spd) / 2.0;

        // Each ratio sets one side's offense against the other's defense, so 90.0 against a
        // defense of 60.0 gives 1.50.
        double leftOffensiveScore = leftOffense / rightDefense;
        double rightOffensiveScore = rightOffense / leftDefense;

        log.add(String.format("  %s attaque %s:", left.name, right.name));
        log.add(String.format("    Attaque moyenne: %.1f", leftOffense));
        log.add(String.format("    Contre défense: %.1f", rightDefense));
        log.add(String.format("    Ratio: %.2f", leftOffensiveScore));
        log.add("");
        log.add(String.format("  %s attaque %s:", right.name, left.name));
        log.add(String.format("    Attaque moyenne: %.1f", rightOffense));
        log.add(String.format("    Contre défense: %.1f", leftDefense));
        log.add(String.format("    Ratio: %.2f", rightOffensiveScore));
        log.add("");

        // A side needs a ratio more than 10% above the other's to win; 1.50 against 1.40 (limit
        // 1.54) counts as even.
        if (leftOffensiveScore > rightOffensiveScore * 1.1) {
            leftScore += 2;
            log.add(class_2561.method_43469("battle.sim.offensive_win", left.name).getString() + " [+2 pts]");
        } else if (rightOffensiveScore > leftOffensiveScore * 1.1) {
            rightScore += 2;
            log.add(class_2561.method_43469("battle.sim.offensive_win", right.name).getString() + " [+2 pts]");
        } else {
            log.add(class_2561.method_43471("battle.sim.offensive_equal").getString());
        }
        log.add("");

        // 5. Avantage de types
        log.add("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        log.add("");
        log.add("▸ " + class_2561.method_43471("battle.sim.category.types").getString());
        log.add("");

        String leftTypes = String.join(", ", left.types);
        String rightTypes = String.join(", ", right.types);

        log.add(String.format("  %s: %s", left.name, leftTypes));
        log.add(String.format("  %s: %s", right.name, rightTypes));
        log.add("");

        // Computed in both directions, because the chart is not symmetric.
        double typeMultLeft = calculateTypeAdvantage(left.types, right.types);
        double typeMultRight = calculateTypeAdvantage(right.types, left.types);

        log.add(String.format("  %s vs %s: multiplicateur ×%.2f", left.name, right.name, typeMultLeft));
        log.add(String.format("  %s vs %s: multiplicateur ×%.2f", right.name, left.name, typeMultRight));
        log.add("");

        // Type advantage needs a 20% lead and is worth the most points; for example, 2.0 against
        // 1.0 wins, and any positive multiplier beats 0.0, while 0.0 against 0.0 is even.
        if (typeMultLeft > typeMultRight * 1.2) {
            leftScore += 3;
            log.add(class_2561.method_43469("battle.sim.type_win", left.name).getString() + " [+3 pts]");
        } else if (typeMultRight > typeMultLeft * 1.2) {
            rightScore += 3;
            log.add(class_2561.method_43469("battle.sim.type_win", right.name).getString() + " [+3 pts]");
        } else {
            log.add(class_2561.method_43471("battle.sim.type_equal").getString());
        }
        log.add("");

        // Resultat final
        log.add("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        log.add("");
        log.add("▸ " + class_2561.method_43471("battle.sim.final_result").getString());
        log.add("");
        // The final score line shows both totals; the maximum is 9 points per side.
        log.add(class_2561.method_43469("battle.sim.final_score", left.name, leftScore, right.name, rightScore).getString());
        log.add("");

        // The difference in points is reported only for a win; an equal score returns "tie" with
        // the balanced conclusion.
        if (leftScore > rightScore) {
            int diff = leftScore - rightScore;
            log.add(class_2561.method_43469("battle.sim.winner_by", left.name, diff).getString());
            log.add("");
            log.add(class_2561.method_43471("battle.sim.conclusion.dominance").getString());
            return "left";
        } else if (rightScore > leftScore) {
            int diff = rightScore - leftScore;
            log.add(class_2561.method_43469("battle.sim.winner_by", right.name, diff).getString());
            log.add("");
            log.add(class_2561.method_43471("battle.sim.conclusion.dominance").getString());
            return "right";
        } else {
            log.add(class_2561.method_43471("battle.sim.tie_detailed").getString());
            log.add("");
            log.add(class_2561.method_43471("battle.sim.conclusion.balanced").getString());
            return "tie";
        }
    }

    /**
     * For each attacking type, multiplies its effectiveness against every defending type, then
     * keeps the best attacking type. For example, fire against grass and steel gives 2.0 * 2.0 =
     * 4.0, and water against the same pair gives 0.5 * 1.0 = 0.5, so 4.0 is returned. The result
     * starts at 0.0, so 0.0 is returned only when every attacking type is blocked. Either list
     * being empty yields a neutral 1.0.
     */
    private static double calculateTypeAdvantage(List<String> attackerTypes, List<String> defenderTypes) {
        if (attackerTypes.isEmpty() || defenderTypes.isEmpty()) return 1.0;

        double bestMult = 0.0;
        for (String atkType : attackerTypes) {
            double mult = 1.0;
            for (String defType : defenderTypes) {
                mult *= getTypeEffectiveness(normalizeType(atkType), normalizeType(defType));
            }
            bestMult = Math.max(bestMult, mult);
        }
        return bestMult;
    }

    /**
     * Builds a fresh chart on each call; pairs not listed, including unknown attacking types,
     * count as 1.0.
     */
    private static double getTypeEffectiveness(String atk, String def) {
        Map<String, Map<String, Double>> chart = TypeChart.standard();
        return chart.getOrDefault(atk, Map.of()).getOrDefault(def, 1.0);
    }

    /**
     * Lowercases with the root locale and removes underscores, so type strings match the lowercase
     * chart keys.
     */
    private static String normalizeType(String type) {
        return type.toLowerCase(Locale.ROOT).replace("_", "");
    }

    /**
     * Ids without a colon get the "cobblemon:" namespace before lookup; when no species is found,
     * the original id is shown as is.
     */
    private static String translateSpeciesId(String id) {
        Species sp = PokemonSpecies.getByIdentifier(class_2960.method_12829(id.contains(":") ? id : "cobblemon:" + id));
        if (sp != null) {
            return sp.getTranslatedName().getString();
        }
        return id;
    }

    /**
     * Table keyed by attacking type, then by defending type; only multipliers other than 1.0 are
     * listed, and getTypeEffectiveness supplies 1.0 for the rest.
     */
    private static class TypeChart {
        static Map<String, Map<String, Double>> standard() {
            Map<String, Map<String, Double>> chart = new LinkedHashMap<>();

            put(chart, "normal", map(p("rock",0.5),p("ghost",0.0),p("steel",0.5)));
            put(chart, "fire", map(p("fire",0.5),p("water",0.5),p("grass",2.0),p("ice",2.0),p("bug",2.0),p("rock",0.5),p("dragon",0.5),p("steel",2.0)));
            put(chart, "water", map(p("fire",2.0),p("water",0.5),p("grass",0.5),p("ground",2.0),p("rock",2.0),p("dragon",0.5)));
            put(chart, "electric", map(p("water",2.0),p("electric",0.5),p("grass",0.5),p("ground",0.0),p("flying",2.0),p("dragon",0.5)));
            put(chart, "grass", map(p("fire",0.5),p("water",2.0),p("grass",0.5),p("poison",0.5),p("ground",2.0),p("flying",0.5),p("bug",0.5),p("rock",2.0),p("dragon",0.5),p("steel",0.5)));
            put(chart, "ice", map(p("fire",0.5),p("water",0.5),p("grass",2.0),p("ice",0.5),p("ground",2.0),p("flying",2.0),p("dragon",2.0),p("steel",0.5)));
            put(chart, "fighting", map(p("normal",2.0),p("ice",2.0),p("poison",0.5),p("flying",0.5),p("psychic",0.5),p("bug",0.5),p("rock",2.0),p("ghost",0.0),p("dark",2.0),p("steel",2.0),p("fairy",0.5)));
            put(chart, "poison", map(p("grass",2.0),p("poison",0.5),p("ground",0.5),p("rock",0.5),p("ghost",0.5),p("steel",0.0),p("fairy",2.0)));
            put(chart, "ground", map(p("fire",2.0),p("electric",2.0),p("grass",0.5),p("poison",2.0),p("flying",0.0),p("bug",0.5),p("rock",2.0),p("steel",2.0)));
            put(chart, "flying", map(p("electric",0.5),p("grass",2.0),p("fighting",2.0),p("bug",2.0),p("rock",0.5),p("steel",0.5)));
            put(chart, "psychic", map(p("fighting",2.0),p("poison",2.0),p("psychic",0.5),p("dark",0.0),p("steel",0.5)));
            put(chart, "bug", map(p("fire",0.5),p("grass",2.0),p("fighting",0.5),p("poison",0.5),p("flying",0.5),p("psychic",2.0),p("ghost",0.5),p("dark",2.0),p("steel",0.5),p("fairy",0.5)));
            put(chart, "rock", map(p("fire",2.0),p("ice",2.0),p("fighting",0.5),p("ground",0.5),p("flying",2.0),p("bug",2.0),p("steel",0.5)));
            put(chart, "ghost", map(p("normal",0.0),p("psychic",2.0),p("ghost",2.0),p("dark",0.5)));
            put(chart, "dragon", map(p("dragon",2.0),p("steel",0.5),p("fairy",0.0)));
            put(chart, "dark", map(p("fighting",0.5),p("psychic",2.0),p("ghost",2.0),p("dark",0.5),p("fairy",0.5)));
            put(chart, "steel", map(p("fire",0.5),p("water",0.5),p("electric",0.5),p("ice",2.0),p("rock",2.0),p("steel",0.5),p("fairy",2.0)));
            put(chart, "fairy", map(p("fire",0.5),p("fighting",2.0),p("poison",0.5),p("dragon",2.0),p("dark",2.0),p("steel",0.5)));

            return chart;
        }

        private static void put(Map<String, Map<String, Double>> chart, String atk, Map<String, Double> row) {
            chart.put(atk, row);
        }

        /**
         * Copies the pairs into a HashMap, where a repeated key would keep its last value.
         */
        private static Map<String, Double> map(Map.Entry<String, Double>... entries) {
            Map<String, Double> row = new HashMap<>();
            for (Map.Entry<String, Double> e : entries) {
                row.put(e.getKey(), e.getValue());
            }
            return row;
        }

        /**
         * Short helper that keeps each row of the table on one line.
         */
        private static Map.Entry<String, Double> p(String key, double value) {
            return Map.entry(key, value);
        }
    }
}
