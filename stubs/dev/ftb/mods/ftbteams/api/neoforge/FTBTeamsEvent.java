// Stand-in for FTB Teams' events on the NeoForge bus, each carrying its data.
package dev.ftb.mods.ftbteams.api.neoforge;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.event.TeamManagerEvent;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.List;
import java.util.UUID;

import net.neoforged.bus.api.Event;

public abstract class FTBTeamsEvent<T> extends Event {
    private final T eventData;

    protected FTBTeamsEvent(T eventData) {
        this.eventData = eventData;
    }

    public T getEventData() {
        return eventData;
    }

    public record TeamData(Team team) {
    }

    public record PlayerChangedTeamData(Team team, UUID playerId, Team previousTeam) {
    }

    public record TeamPropertiesChangedData(Team team, boolean isClient) {
    }

    public static class CollectTeamProperties extends FTBTeamsEvent<List<TeamProperty<?>>> {
        public CollectTeamProperties(List<TeamProperty<?>> properties) {
            super(properties);
        }

        public void addProperty(TeamProperty<?> property) {
            getEventData().add(property);
        }
    }

    public static class TeamManager extends FTBTeamsEvent<TeamManagerEvent> {
        public TeamManager(TeamManagerEvent eventData) {
            super(eventData);
        }

        public TeamManagerEvent.Action getAction() {
            return getEventData().action();
        }
    }

    public static class PlayerChangedTeam extends FTBTeamsEvent<PlayerChangedTeamData> {
        public PlayerChangedTeam(PlayerChangedTeamData eventData) {
            super(eventData);
        }
    }

    public static class TeamPropertiesChanged extends FTBTeamsEvent<TeamPropertiesChangedData> {
        public TeamPropertiesChanged(TeamPropertiesChangedData eventData) {
            super(eventData);
        }
    }

    public static class PlayerTransferredOwnership extends FTBTeamsEvent<TeamData> {
        public PlayerTransferredOwnership(TeamData eventData) {
            super(eventData);
        }
    }

    public static class TeamDeleted extends FTBTeamsEvent<TeamData> {
        public TeamDeleted(TeamData eventData) {
            super(eventData);
        }
    }
}
