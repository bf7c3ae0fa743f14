/*
 * One team member's editable settings: a new slot has no species, level 50, four empty moves, zero
 * EVs and every IV at 31.
 */
package com.telvaza.team.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TeamSlot {
    public int position;
    public String speciesId = null;
    public int level = 50;
    public String formId = "";
    public int happiness = 0;
    public boolean shiny = false;
    public String natureId = null;
    public String abilityId = null;
    public String itemId = null;
    // "male", "female", veya "" (nötr)
    public String gender = ""; public String getGender(){ return gender==null? "" : gender; } public void setGender(String g){ gender = g==null? "" : g; }

    public Stats evs = new Stats();
    public Stats ivs = Stats.maxIVs();

    /**
     * Four entries, with null marking an empty move; callers set them by index 0 to 3.
     */
    public List<String> moves = new ArrayList<>(Arrays.asList(null, null, null, null));

    public static class Stats {
        public int hp, atk, def, spa, spd, spe;
        public static Stats maxIVs() {
            Stats s = new Stats();
            s.hp = s.atk = s.def = s.spa = s.spd = s.spe = 31;
            return s;
        }
    }

    public static TeamSlot empty(int pos) {
        TeamSlot s = new TeamSlot();
        s.position = pos;
        return s;
    }
}
