// Stand-in for FTB Teams' member ranks.
package dev.ftb.mods.ftbteams.api;

/**
 * FTB Teams has further ranks, such as ALLY and INVITED. This stub has only three.
 */
public enum TeamRank {
    MEMBER(50),
    OFFICER(75),
    OWNER(100);

    private final int power;

    TeamRank(int power) {
        this.power = power;
    }

    public int getPower() {
        return power;
    }
}
