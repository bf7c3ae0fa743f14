/*
 * Runs the team code against a small game directory loaded once for the class: species files whose
 * moves, abilities, items, natures and EV yields mix valid, oddly spelt and invalid entries, plus
 * a lang file. The first test covers slot swapping and the repository's current-team and preset
 * files. The second rolls random defaults many times and checks that they stay inside each
 * species' pools. The last two check the order of EV-yield lookups and the stats formula against
 * worked results.
 */
package com.telvaza.team;

import com.google.gson.Gson;
import com.telvaza.GameDir;
import com.telvaza.client.ui.team.TeamRandomizer;
import com.telvaza.client.ui.team.data.EVYieldHelper;
import com.telvaza.data.TropiDefaultsLoader;
import com.telvaza.team.calc.StatsCalculator;
import com.telvaza.team.data.Team;
import com.telvaza.team.data.TeamRepository;
import com.telvaza.team.data.TeamSlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class TeamDataTest {
    @TempDir static Path dir;

    @BeforeAll
    static void game() throws Exception {
        String s = "mods/cobblemon/data/cobblemon/species/";
        // The moves expected later are exactly tackle, swift, growl, surf and ember. So level, tm,
        // egg and capitalised Tutor entries count, the repeated tackle counts once, and absorb,
        // :bad, nocolon and 7 never appear. The h: and m: prefixes are stripped from abilities. Of
        // the items, only Leftovers and apple come out, as cobblemon:leftovers and
        // minecraft:apple: the two whose item keys the lang file holds.
        GameDir.write(dir,
                s + "testmon.json", "{\"moves\":[\"1:tackle\",\"5:tackle\",\"tm:swift\",\"egg:growl\",\"Tutor:surf\","
                        + "\"10:ember\",\"legacy:absorb\",\":bad\",\"nocolon\",7],"
                        + "\"abilities\":[\"overgrow\",\"h:chlorophyll\",\"m:mega\"],"
                        + "\"items\":[\"Leftovers\",\"cobblemon:nothing\",\"King's Rock\"],\"heldItems\":[\"apple\",\"unknown\"]}",
                s + "picky.json", "{\"moves\":[\"1:tackle\"],\"natures\":[\"bold\"]}",
                s + "alpha.json", "{\"evYield\":{\"attack\":2,\"hp\":0}}",
                s + "beta.json", "{\"ev_yield\":{\"atk\":1}}",
                s + "gamma.json", "{\"evYield\":{\"atk\":\"lots\",\"Attack\":1},\"ev_yield\":{\"atk\":3}}",
                s + "delta.json", "{\"evYield\":{\"defence\":1,\"special_attack\":2,\"special_defence\":3,\"speed\":1}}",
                "mods/cobblemon/assets/cobblemon/lang/en_us.json",
                "{\"item.cobblemon.leftovers\":\"Leftovers\",\"item.minecraft.apple\":\"Apple\","
                        + "\"cobblemon.species.alpha.name\":\"Zeta\",\"cobblemon.species.beta.name\":\"Yellow\","
                        + "\"cobblemon.species.gamma.name\":\"Blue\",\"cobblemon.species.delta.name\":\"Delta\"}");
        GameDir.start(dir);
        TropiDefaultsLoader.loadCobblemonDefaults();
    }

    @Test
    void teamFilesCurrentAndPresets() throws Exception {
        Path cfg = dir.resolve("config/TelvaZa");
        Team t = new Team();
        t.slots.get(0).speciesId = "cobblemon:testmon";
        t.slots.get(0).moves.set(1, "swift");
        long updated = t.metadata.updatedAt;
        // Lets the clock move on, so that the updatedAt swap sets can be strictly larger than the
        // saved one.
        Thread.sleep(2);
        t.swap(0, 5);
        // Slots move whole and keep their position fields: after swapping indices 0 and 5, the
        // first slot reads 6 and the last reads 1.
        assertEquals(List.of(6, 2, 3, 4, 5, 1), t.slots.stream().map(x -> x.position).toList());
        assertEquals("cobblemon:testmon", t.slots.get(5).speciesId);
        assertTrue(t.metadata.updatedAt > updated);
        assertThrows(IndexOutOfBoundsException.class, () -> t.swap(0, 6));

        assertNull(TeamRepository.loadCurrent());
        TeamRepository.saveCurrent(t);
        assertTrue(Files.isRegularFile(cfg.resolve("current_team.json")));
        Team back = TeamRepository.loadCurrent();
        // Only move index 1 was set, so the other three come back null; the next line shows
        // positions are stored as they are, not renumbered.
        assertEquals(Arrays.asList(null, "swift", null, null), back.slots.get(5).moves);
        assertEquals(6, back.slots.get(0).position);
        TeamRepository.deleteCurrent();
        assertNull(TeamRepository.loadCurrent());

        t.teamName = "Rain";
        // Spaces and slashes in the name become underscores: My Team/1 gives My_Team_1.json, ../up
        // gives .._up.json inside teams, and null gives team.json.
        Path a = TeamRepository.saveAs(t, "My Team/1");
        Path b = TeamRepository.saveAs(new Team(), "../up");
        Path c = TeamRepository.saveAs(new Team(), null);
        Files.writeString(cfg.resolve("teams/notes.txt"), "x");
        assertEquals(cfg.resolve("teams/My_Team_1.json"), a);
        assertEquals(cfg.resolve("teams/.._up.json"), b);
        assertEquals(cfg.resolve("teams/team.json"), c);
        // The order .._up, My_Team_1, team matches sorting by file name, and notes.txt is left
        // out.
        assertEquals(List.of(b, a, c), TeamRepository.listPresets());
        assertEquals("Rain", TeamRepository.load(a).teamName);
        TeamRepository.delete(a);
        // Deleting a file that is already gone does not throw.
        TeamRepository.delete(a);
        assertEquals(List.of(b, c), TeamRepository.listPresets());
    }

    @Test
    void randomDefaultsFromTheSpeciesPools() {
        Set<String> moves = new HashSet<>(), abilities = new HashSet<>(), items = new HashSet<>(),
                natures = new HashSet<>(), genders = new HashSet<>();
        // 500 rolls, every other one on a slot given a fresh Stats, so every pool entry has many
        // chances to show up in the sets checked below.
        for (int i = 0; i < 500; i++) {
            TeamSlot s = new TeamSlot();
            s.speciesId = "cobblemon:testmon";
            if (i % 2 == 1) s.ivs = new TeamSlot.Stats();
            TeamRandomizer.applyRandomDefaults(s);
            assertEquals(4, new HashSet<>(s.moves).size(), "four distinct moves");
            moves.addAll(s.moves);
            abilities.add(s.abilityId);
            items.add(s.itemId);
            natures.add(s.natureId);
            genders.add(s.gender);
            int[] iv = {s.ivs.hp, s.ivs.atk, s.ivs.def, s.ivs.spa, s.ivs.spd, s.ivs.spe};
            assertTrue(Arrays.stream(iv).allMatch(v -> v >= 0 && v <= 31));
            // If each IV were uniform over 0 to 31, six equal values would come up about once in
            // 33,554,432 slots, so this check rarely fails by chance.
            assertFalse(Arrays.stream(iv).allMatch(v -> v == iv[0]), "IVs rolled");
        }
        assertEquals(Set.of("tackle", "swift", "growl", "surf", "ember"), moves);
        assertEquals(Set.of("overgrow", "chlorophyll", "mega"), abilities);
        assertEquals(Set.of("cobblemon:leftovers", "minecraft:apple"), items);
        // testmon lists no natures, so all 25 are reachable.
        assertEquals(25, natures.size());
        assertEquals(Set.of("male", "female"), genders);

        // what the slot already holds stays; fewer than four moves leave nulls
        TeamSlot set = new TeamSlot();
        set.speciesId = "cobblemon:picky";
        set.abilityId = "x";
        set.itemId = "y";
        set.gender = "female";
        set.level = 0;
        set.ivs.spe = 0;
        TeamRandomizer.applyRandomDefaults(set);
        assertEquals(Arrays.asList("tackle", null, null, null), set.moves);
        // The given ability, item and gender are kept, as is the speed IV of 0, while a level of 0
        // becomes 50. The nature comes from picky's one-entry list, and hp must be 31 on every
        // run, so this slot's IVs are not rolled.
        assertEquals(List.of("bold", "x", "y", "female", 50, 0, 31),
                List.of(set.natureId, set.abilityId, set.itemId, set.gender, set.level, set.ivs.spe, set.ivs.hp));

        Gson g = new Gson();
        TeamSlot empty = TeamSlot.empty(3);
        String before = g.toJson(empty);
        TeamRandomizer.applyRandomDefaults(empty);
        // A slot made by empty(3) must come out unchanged, compared as Gson JSON.
        assertEquals(before, g.toJson(empty));

        // the other randomizer reads the same pools
        TeamSlot other = new TeamSlot();
        other.speciesId = "cobblemon:testmon";
        com.telvaza.ui.team.TeamRandomizer.applyRandomDefaults(other);
        // The second TeamRandomizer must pick only from what the first one produced.
        assertTrue(moves.containsAll(other.moves) && items.contains(other.itemId) && abilities.contains(other.abilityId));
    }

    @Test
    void evYieldSourcesLargestFirstThenByTranslatedName() {
        List<EVYieldHelper.EVYieldSource> atk = EVYieldHelper.getPokemonForEVStat("ATK");
        // Alpha's 2 comes first, then the two 1s sorted by translated name, Blue before Yellow,
        // although by id beta would precede gamma. Gamma's 1 is its evYield Attack entry, not the
        // text lots nor its ev_yield 3. Beta, which has only ev_yield, is read from that.
        assertEquals(List.of("cobblemon:alpha Zeta 2", "cobblemon:gamma Blue 1", "cobblemon:beta Yellow 1"),
                atk.stream().map(x -> x.speciesId() + " " + x.displayName() + " " + x.amount()).toList());
        assertEquals(atk.toString(), com.telvaza.team.data.EVYieldHelper.getPokemonForEVStat("ATK").toString());

        List<Integer> delta = new ArrayList<>();
        for (String stat : List.of("HP", "DEF", "SPA", "SPD", "SPE", "speed"))
            EVYieldHelper.getPokemonForEVStat(stat).forEach(x -> delta.add(x.amount()));
        // HP adds nothing because alpha's hp yield is 0. The four amounts are delta's defence,
        // special attack, special defence and speed, so only one of SPE and speed finds delta.
        assertEquals(List.of(1, 2, 3, 1), delta);
    }

    @Test
    void statsFromBaseLevelIvsEvsAndNature() {
        // base 108/130/95/80/85/102, level 100, IVs 31, 252 Atk and Spe, Jolly
        assertEquals(new StatsCalculator.Result(357, 359, 226, 176, 207, 333),
                StatsCalculator.compute(108, 130, 95, 80, 85, 102, 100, 31, 31, 31, 31, 31, 31,
                        0, 252, 0, 0, 4, 252, 1f, 1f, 0.9f, 1f, 1.1f));
        // At level 50, EVs of 7 and 3 add 1 and 0 after dividing by 4. HP = (90 + 31 + 1) × 50/100
        // + 50 + 10 = 121, and Atk = (98 + 20) × 50/100 + 5 = 64, which times 1.1 gives 70.
        assertEquals(new StatsCalculator.Result(121, 70, 10, 5, 5, 5),
                StatsCalculator.compute(45, 49, 5, 0, 0, 0, 50, 31, 20, 0, 0, 0, 0,
                        7, 3, 0, 0, 0, 0, 1.1f, 1f, 1f, 1f, 1f));
    }
}
