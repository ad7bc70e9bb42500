// Stand-in for FTB Teams' built-in team properties.
package dev.ftb.mods.ftbteams.api.property;

import dev.ftb.mods.ftblibrary.icon.Color4I;

public final class TeamProperties {
    public static final TeamProperty<String> DISPLAY_NAME = new TeamProperty<>("ftbteams:display_name", "", true);
    public static final TeamProperty<Color4I> COLOR = new TeamProperty<>("ftbteams:color", Color4I.rgb(0xFFFFFF), true);
    public static final TeamProperty<Boolean> FREE_TO_JOIN = new TeamProperty<>("ftbteams:free_to_join", false, false);

    private TeamProperties() {
    }
}
