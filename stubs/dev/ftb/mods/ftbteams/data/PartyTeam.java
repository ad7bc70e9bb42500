// Stand-in for FTB Teams' party team: membership, ranks and ownership changed as its commands do.
package dev.ftb.mods.ftbteams.data;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.TeamRank;
import dev.ftb.mods.ftbteams.api.neoforge.FTBTeamsEvent;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.neoforged.neoforge.common.NeoForge;

public class PartyTeam extends Team {
    /** What the sync methods sent: to every client, or to the team's members. */
    public final List<TeamProperty<?>> sentToAll = new ArrayList<>();
    public final List<TeamProperty<?>> sentToTeam = new ArrayList<>();

    public PartyTeam(TeamManager manager, UUID id, UUID owner) {
        super(manager, id, owner);
    }

    @Override
    public boolean isPartyTeam() {
        return true;
    }

    /** The player is null when offline; the profile names them. */
    public void join(ServerPlayer player, NameAndId profile) throws CommandSyntaxException {
        if (manager.getTeamForPlayerID(profile.id()).orElseThrow().isPartyTeam()) {
            throw new CommandSyntaxException(profile.name() + " is already in a party team");
        }
        manager.move(profile.id(), this, TeamRank.MEMBER);
    }

    public void kick(CommandSourceStack source, Collection<NameAndId> players) throws CommandSyntaxException {
        for (NameAndId player : players) {
            requireMember(player.id());
            if (player.id().equals(owner)) {
                throw new CommandSyntaxException("The owner cannot be kicked");
            }
            manager.move(player.id(), null, null);
        }
    }

    /** A lone owner leaving deletes the team; an owner with members must hand it over first. */
    public void leave(UUID playerId) throws CommandSyntaxException {
        requireMember(playerId);
        if (playerId.equals(owner) && ranks.size() > 1) {
            throw new CommandSyntaxException("The owner must transfer ownership before leaving");
        }
        manager.move(playerId, null, null);
        if (ranks.isEmpty()) {
            manager.delete(this);
        }
    }

    public void transferOwnership(CommandSourceStack source, NameAndId newOwner) throws CommandSyntaxException {
        requireMember(newOwner.id());
        ranks.put(owner, TeamRank.OFFICER);
        owner = newOwner.id();
        ranks.put(owner, TeamRank.OWNER);
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent.PlayerTransferredOwnership(new FTBTeamsEvent.TeamData(this)));
    }

    public void promote(ServerPlayer actor, Collection<NameAndId> players) throws CommandSyntaxException {
        changeRank(players, TeamRank.MEMBER, TeamRank.OFFICER);
    }

    public void demote(ServerPlayer actor, Collection<NameAndId> players) throws CommandSyntaxException {
        changeRank(players, TeamRank.OFFICER, TeamRank.MEMBER);
    }

    /** Sends every member back to their own team and deletes this one. */
    public void forceDisband(CommandSourceStack source) throws CommandSyntaxException {
        for (UUID member : getMembers()) {
            manager.move(member, null, null);
        }
        manager.delete(this);
    }

    /**
     * Only records the property, ignoring the server and the value, and sends nothing; FTB Teams
     * sends the value to every client.
     */
    public <T> void syncOnePropertyToAll(MinecraftServer server, TeamProperty<T> property, T value) {
        sentToAll.add(property);
    }

    /**
     * Only records the property and sends nothing; FTB Teams sends the value to the team's
     * members.
     */
    public <T> void syncOnePropertyToTeam(TeamProperty<T> property, T value) {
        sentToTeam.add(property);
    }

    private void changeRank(Collection<NameAndId> players, TeamRank from, TeamRank to) throws CommandSyntaxException {
        for (NameAndId player : players) {
            if (getRankForPlayer(player.id()) != from) {
                throw new CommandSyntaxException(player.name() + " is not " + from);
            }
            ranks.put(player.id(), to);
        }
    }

    private void requireMember(UUID playerId) throws CommandSyntaxException {
        if (!ranks.containsKey(playerId)) {
            throw new CommandSyntaxException(playerId + " is not a member of team " + getId());
        }
    }
}
