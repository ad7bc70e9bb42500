// Stand-in for FTB Teams' team manager: every team of one server, held in memory.
package dev.ftb.mods.ftbteams.api;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.neoforge.FTBTeamsEvent;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;

public class TeamManager {
    /** The team properties known to the manager, the collected ones included. */
    public final List<TeamProperty<?>> properties =
            new ArrayList<>(List.of(TeamProperties.DISPLAY_NAME, TeamProperties.COLOR, TeamProperties.FREE_TO_JOIN));
    private final MinecraftServer server;
    private final Map<UUID, Team> teams = new LinkedHashMap<>();
    private final Map<UUID, Team> playerTeams = new HashMap<>();

    public TeamManager(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public Collection<Team> getTeams() {
        return List.copyOf(teams.values());
    }

    /** The team a player is in now; one in no party team is in their own personal team. */
    public Optional<Team> getTeamForPlayerID(UUID playerId) {
        return Optional.of(playerTeams.computeIfAbsent(playerId, id -> {
            Team personal = new Team(this, id, id);
            personal.ranks.put(id, TeamRank.OWNER);
            teams.put(id, personal);
            return personal;
        }));
    }

    public Team createPartyTeam(ServerPlayer player, String name, String description, Color4I color) throws CommandSyntaxException {
        if (getTeamForPlayerID(player.getUUID()).orElseThrow().isPartyTeam()) {
            throw new CommandSyntaxException(player.getName().getString() + " is already in a party team");
        }
        PartyTeam team = new PartyTeam(this, UUID.randomUUID(), player.getUUID());
        team.setProperty(TeamProperties.DISPLAY_NAME, name);
        team.setProperty(TeamProperties.COLOR, color);
        teams.put(team.getId(), team);
        move(player.getUUID(), team, TeamRank.OWNER);
        return team;
    }

    /** Moves a player into a team with a rank, or back to their personal team when team is null. */
    public void move(UUID playerId, Team team, TeamRank rank) {
        Team previous = getTeamForPlayerID(playerId).orElseThrow();
        Team next = team != null ? team : teams.get(playerId);
        previous.ranks.remove(playerId);
        next.ranks.put(playerId, team != null ? rank : TeamRank.OWNER);
        playerTeams.put(playerId, next);
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent.PlayerChangedTeam(new FTBTeamsEvent.PlayerChangedTeamData(next, playerId, previous)));
    }

    public void delete(Team team) {
        team.valid = false;
        teams.remove(team.getId());
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent.TeamDeleted(new FTBTeamsEvent.TeamData(team)));
    }
}
