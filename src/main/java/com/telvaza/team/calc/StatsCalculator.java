/*
 * Computes six stats from base values, level, IVs, EVs and per-stat nature multipliers; HP takes
 * no nature factor and adds level + 10 instead of 5.
 */
package com.telvaza.team.calc;

public class StatsCalculator {
    public record Result(int hp, int atk, int def, int spa, int spd, int spe) {}

    public static Result compute(
            int baseHp, int baseAtk, int baseDef, int baseSpA, int baseSpD, int baseSpe,
            int level,
            int ivHp, int ivAtk, int ivDef, int ivSpA, int ivSpD, int ivSpe,
            int evHp, int evAtk, int evDef, int evSpA, int evSpD, int evSpe,
            float natureAtk, float natureDef, float natureSpA, float natureSpD, float natureSpe
    ) {
        // Each division truncates; example base 45, IV 31, EV 252, level 50: (90+31+63)*50/100 =
        // 92, plus 50 + 10 gives 152.
        int hp  = ((2 * baseHp  + ivHp  + evHp  / 4) * level / 100) + level + 10;
        int atk = (int) Math.floor((((2 * baseAtk + ivAtk + evAtk / 4) * level / 100) + 5) * natureAtk);
        int def = (int) Math.floor((((2 * baseDef + ivDef + evDef / 4) * level / 100) + 5) * natureDef);
        int spa = (int) Math.floor((((2 * baseSpA + ivSpA + evSpA / 4) * level / 100) + 5) * natureSpA);
        int spd = (int) Math.floor((((2 * baseSpD + ivSpD + evSpD / 4) * level / 100) + 5) * natureSpD);
        int spe = (int) Math.floor((((2 * baseSpe + ivSpe + evSpe / 4) * level / 100) + 5) * natureSpe);
        return new Result(hp, atk, def, spa, spd, spe);
    }
}
