// Stand-in for FTB Teams' team manager event data.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.TeamManager;

public record TeamManagerEvent(TeamManager manager, Action action) {
    public enum Action {
        LOADED
    }
}
