/*
 * Mirrors each party reported by GarneVelServerApi into an FTB Teams party team, tagging that team
 * with the party's id in a custom team property. Callers on any thread queue work per server,
 * duplicate requests collapse, and the work later runs through server.execute. A reconcile reads
 * the party, finds the teams tagged with its id, keeps or adopts or creates one, and disbands the
 * rest. It then brings membership, ownership and ranks, and display properties into line, in that
 * order. A full sweep reconciles every party found on a tagged team or on an online player, and
 * three concurrent per-server collections hold the queue and sweep state.
 */
package dev.garnevel.addon.ftbteams;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.garnevel.api.v1.model.PartyMemberRole;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.api.v1.server.GarneVelServerApi;
import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.TeamRank;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

import org.slf4j.Logger;

/**
 * Reconciliation only runs inside tasks handed to server.execute, either directly or through a
 * full sweep, so the private methods touch FTB Teams from the server's own task queue.
 */
final class PartySyncService {
    private final Logger logger;
    /**
     * Party ids queued for each server but not yet run, so each party has at most one pending task
     * per server.
     */
    private final Map<MinecraftServer, Set<UUID>> scheduledParties = new ConcurrentHashMap<>();
    /**
     * Servers with a full sweep queued but not yet started.
     */
    private final Set<MinecraftServer> scheduledSweeps = ConcurrentHashMap.newKeySet();
    /**
     * Servers whose sweep is running right now; a second sweep on the same server is skipped while
     * this holds it.
     */
    private final Set<MinecraftServer> activeSweeps = ConcurrentHashMap.newKeySet();

    PartySyncService(Logger logger) {
        this.logger = logger;
    }

    /**
     * Null server or id is ignored without logging.
     */
    void scheduleParty(MinecraftServer server, UUID partyId) {
        if (server == null || partyId == null) {
            return;
        }
        // A concurrent key set lets several threads queue ids for the same server at once.
        Set<UUID> serverQueue = scheduledParties.computeIfAbsent(server, ignored -> ConcurrentHashMap.newKeySet());
        if (!serverQueue.add(partyId)) {
            return; // already queued; the executed task will observe the latest state
        }
        server.execute(() -> {
            // The id is dequeued before reconciling, so a change that arrives during the
            // reconcile, such as detachFromCurrentParty rescheduling another party, queues a fresh
            // task instead of being dropped.
            serverQueue.remove(partyId);
            if (serverQueue.isEmpty()) {
                // The two-argument remove drops the map entry only if it still maps to this same
                // set.
                scheduledParties.remove(server, serverQueue);
            }
            reconcileParty(server, partyId);
        });
    }

    void scheduleFullSweep(MinecraftServer server) {
        // add returns false when a sweep is already queued, so repeated requests collapse into
        // one.
        if (server == null || !scheduledSweeps.add(server)) {
            return;
        }
        server.execute(() -> {
            // Unmarked before running, so a request made during the sweep queues another sweep.
            scheduledSweeps.remove(server);
            fullSweep(server);
        });
    }

    /**
     * Drops the bookkeeping for one server; tasks already passed to server.execute are not
     * withdrawn and still run.
     */
    void clear(MinecraftServer server) {
        scheduledParties.remove(server);
        scheduledSweeps.remove(server);
        activeSweeps.remove(server);
    }

    /**
     * Returns null for any team that is not a PartyTeam; otherwise whatever parsePartyId makes of
     * the stored property.
     */
    UUID managedPartyId(Team team) {
        if (!(team instanceof PartyTeam)) {
            return null;
        }
        return FtbManagedProperties.parsePartyId(team.getProperty(FtbManagedProperties.BETTER_PARTY_ID));
    }

    private void fullSweep(MinecraftServer server) {
        // If the manager is not loaded the sweep is dropped and not retried here.
        if (!isManagerReady() || !activeSweeps.add(server)) {
            return;
        }
        try {
            TeamManager manager = FTBTeamsAPI.api().getManager();
            // A set, so a party found both on a tagged team and through an online player is
            // reconciled once.
            Set<UUID> partyIds = new HashSet<>();
            for (Team team : manager.getTeams()) {
                UUID managedId = managedPartyId(team);
                if (managedId != null) {
                    partyIds.add(managedId);
                }
            }
            // Online players' parties are added so a party that has no tagged team yet still gets
            // one.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                GarneVelServerApi.partyOf(server, player.getUUID()).map(PartyView::partyId).ifPresent(partyIds::add);
            }
            for (UUID partyId : partyIds) {
                reconcileParty(server, partyId);
            }
        } finally {
            // Runs even when a reconcile throws an exception type it does not catch, so the server
            // is never left marked as sweeping.
            activeSweeps.remove(server);
        }
    }

    private void reconcileParty(MinecraftServer server, UUID partyId) {
        if (!isManagerReady()) {
            return;
        }
        Optional<PartyView> party = GarneVelServerApi.partyById(server, partyId);
        TeamManager manager = FTBTeamsAPI.api().getManager();
        // Every valid team tagged with this id; usually one, but more than one can exist and the
        // extras are disbanded below.
        List<PartyTeam> managedTeams = findManagedTeams(manager, partyId);

        if (party.isEmpty()) {
            // The party no longer exists, so every team still tagged with its id is disbanded.
            for (PartyTeam staleTeam : managedTeams) {
                disband(staleTeam, server, "Better Party " + partyId + " no longer exists");
            }
            return;
        }

        PartyView view = party.get();
        Optional<PartyMemberView> leader = view.leader();
        // The later steps call orElseThrow on the leader, so a leaderless party is left untouched
        // until something schedules it again.
        if (leader.isEmpty()) {
            logger.warn("Better Party {} has no leader; postponing FTB Teams synchronization", partyId);
            return;
        }

        try {
            PartyTeam target = chooseManagedTeam(managedTeams, view);
            if (target == null) {
                target = adoptOrCreateTeam(server, manager, view);
            }
            // Still null when no team could be adopted and no party member is online to create
            // one.
            if (target == null) {
                logger.debug("Better Party {} cannot be mirrored yet because no member is available to create an FTB team", partyId);
                return;
            }

            // The team is tagged first, so a newly adopted or created team is already marked
            // before the other tagged teams are disbanded.
            claimTeam(server, target, view);
            for (PartyTeam duplicate : managedTeams) {
                if (duplicate != target && duplicate.isValid()) {
                    disband(duplicate, server, "duplicate mapping for Better Party " + partyId);
                }
            }

            // Membership comes before ownership because a transfer is only made once the leader is
            // in the team.
            synchronizeMembership(server, manager, target, view);
            synchronizeOwnershipAndRoles(server, target, view);
            synchronizeProperties(server, target, view);
        } catch (CommandSyntaxException | IllegalStateException exception) {
            logger.error("Unable to synchronize Better Party {} with FTB Teams", partyId, exception);
        }
    }

    /**
     * Prefers a team owned by the party leader, then the one holding the most party members.
     * Example: team A owned by the leader with one member beats team B owned by someone else with
     * three, because the first key compares 1 against 0.
     */
    private PartyTeam chooseManagedTeam(List<PartyTeam> managedTeams, PartyView party) {
        if (managedTeams.isEmpty()) {
            return null;
        }
        // Safe because reconcileParty returns earlier when there is no leader.
        UUID leaderId = party.leader().orElseThrow().playerId();
        Set<UUID> desired = memberIds(party);
        return managedTeams.stream()
                .filter(Team::isValid)
                .max(Comparator
                        .comparingInt((PartyTeam team) -> team.getOwner().equals(leaderId) ? 1 : 0)
                        .thenComparingInt(team -> overlap(team.getMembers(), desired)))
                .orElse(null);
    }

    private PartyTeam adoptOrCreateTeam(MinecraftServer server, TeamManager manager, PartyView party) throws CommandSyntaxException {
        // Adopting an existing team is tried before creating one, which keeps that team's
        // progress.
        PartyTeam adoptionCandidate = findAdoptionCandidate(server, manager, party);
        if (adoptionCandidate != null) {
            logger.info("Adopting existing FTB team {} for Better Party {} to preserve team progress",
                    adoptionCandidate.getId(), party.partyId());
            return adoptionCandidate;
        }

        ServerPlayer creator = findCreator(server, manager, party);
        if (creator == null) {
            return null;
        }
        // The creator is first removed from any other party team; passing null as target means
        // every party team counts as another team.
        detachFromCurrentParty(server, manager, creator.getUUID(), creator.getName().getString(), null);
        Team created = manager.createPartyTeam(creator, normalizedTeamName(party.name()), "Managed by Better Party",
                Color4I.rgb(partyColor(party)));
        if (created instanceof PartyTeam partyTeam) {
            logger.info("Created FTB team {} for Better Party {}", partyTeam.getId(), party.partyId());
            return partyTeam;
        }
        // Surfaces as an IllegalStateException that reconcileParty catches and logs.
        throw new IllegalStateException("FTB Teams created a non-party team");
    }

    private PartyTeam findAdoptionCandidate(MinecraftServer server, TeamManager manager, PartyView party) {
        Set<UUID> desired = memberIds(party);
        UUID leaderId = party.leader().orElseThrow().playerId();
        // Keyed by team id, so a team shared by several members is counted once; LinkedHashMap
        // keeps discovery order.
        Map<UUID, PartyTeam> candidates = new LinkedHashMap<>();
        for (UUID memberId : desired) {
            manager.getTeamForPlayerID(memberId)
                    .filter(PartyTeam.class::isInstance)
                    .map(PartyTeam.class::cast)
                    .filter(Team::isValid)
                    .filter(team -> desired.contains(team.getOwner()))
                    .filter(team -> canAdopt(server, team, party.partyId()))
                    .ifPresent(team -> candidates.putIfAbsent(team.getId(), team));
        }
        // Same ranking as chooseManagedTeam: leader ownership first, then member overlap.
        return candidates.values().stream()
                .max(Comparator
                        .comparingInt((PartyTeam team) -> team.getOwner().equals(leaderId) ? 1 : 0)
                        .thenComparingInt(team -> overlap(team.getMembers(), desired)))
                .orElse(null);
    }

    /**
     * A team can be adopted if it is untagged, already tagged for this party, or tagged for a
     * party that no longer exists.
     */
    private boolean canAdopt(MinecraftServer server, PartyTeam team, UUID desiredPartyId) {
        UUID currentMapping = managedPartyId(team);
        return currentMapping == null
                || currentMapping.equals(desiredPartyId)
                || GarneVelServerApi.partyById(server, currentMapping).isEmpty();
    }

    /**
     * Members are tried in role order: leader, then officers, then members. An online member whose
     * current team exists and is not a party team wins at once; otherwise the first online member
     * is used. Example: if the leader is online in a party team and an officer is online in a
     * non-party team, the officer is returned.
     */
    private ServerPlayer findCreator(MinecraftServer server, TeamManager manager, PartyView party) {
        List<PartyMemberView> orderedMembers = new ArrayList<>(party.members());
        orderedMembers.sort(Comparator.comparingInt(member -> switch (member.role()) {
            case LEADER -> 0;
            case OFFICER -> 1;
            case MEMBER -> 2;
        }));

        ServerPlayer fallback = null;
        for (PartyMemberView member : orderedMembers) {
            ServerPlayer player = server.getPlayerList().getPlayer(member.playerId());
            // Offline members are skipped because team creation needs a ServerPlayer.
            if (player == null) {
                continue;
            }
            Team current = manager.getTeamForPlayerID(member.playerId()).orElse(null);
            if (current != null && !current.isPartyTeam()) {
                return player; // prefer an online member who is not already in a party team
            }
            if (fallback == null) {
                fallback = player;
            }
        }
        return fallback;
    }

    private void claimTeam(MinecraftServer server, PartyTeam team, PartyView party) {
        updateProperty(server, team, FtbManagedProperties.BETTER_PARTY_ID, party.partyId().toString());
        // Joining is closed here as well as in synchronizeProperties, so even a freshly claimed
        // team is not left open.
        updateProperty(server, team, TeamProperties.FREE_TO_JOIN, false);
    }

    private void synchronizeMembership(MinecraftServer server, TeamManager manager, PartyTeam target, PartyView party) throws CommandSyntaxException {
        // Keyed by player id, so a repeated id is processed once, and party order is kept.
        Map<UUID, PartyMemberView> desired = new LinkedHashMap<>();
        for (PartyMemberView member : party.members()) {
            desired.put(member.playerId(), member);
        }

        for (PartyMemberView member : desired.values()) {
            Team current = manager.getTeamForPlayerID(member.playerId()).orElse(null);
            // Identity comparison: only a player already in this exact team object is skipped.
            if (current == target) {
                continue;
            }
            detachFromCurrentParty(server, manager, member.playerId(), member.name(), target);
            // Looked up only to be passed to join alongside the id and name from the party view.
            ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(member.playerId());
            target.join(onlinePlayer, new NameAndId(member.playerId(), member.name()));
            logger.info("Added {} ({}) to FTB team {} for Better Party {}",
                    member.name(), member.playerId(), target.getId(), party.partyId());
        }

        UUID desiredLeader = party.leader().orElseThrow().playerId();
        // Ownership moves to the leader before extras are kicked, so an extra member who owns the
        // team can still be removed.
        if (!target.getOwner().equals(desiredLeader) && target.getMembers().contains(desiredLeader)) {
            target.transferOwnership(server.createCommandSourceStack(), new NameAndId(desiredLeader, memberName(party, desiredLeader)));
        }

        List<UUID> extraMembers = target.getMembers().stream()
                .filter(memberId -> !desired.containsKey(memberId))
                .toList();
        for (UUID extraMember : extraMembers) {
            if (target.getOwner().equals(extraMember)) {
                // The owner is an extra and the leader cannot take over, so the step fails;
                // reconcileParty catches this and logs it.
                if (target.getOwner().equals(desiredLeader) || !target.getMembers().contains(desiredLeader)) {
                    throw new IllegalStateException("Cannot remove the owner of FTB team " + target.getId());
                }
                target.transferOwnership(server.createCommandSourceStack(), new NameAndId(desiredLeader, memberName(party, desiredLeader)));
            }
            // Extra members have no party entry, so their UUID string stands in as the name.
            target.kick(server.createCommandSourceStack(), List.of(new NameAndId(extraMember, extraMember.toString())));
            logger.info("Removed extra member {} from managed FTB team {}", extraMember, target.getId());
        }
    }

    private void synchronizeOwnershipAndRoles(MinecraftServer server, PartyTeam team, PartyView party) throws CommandSyntaxException {
        UUID desiredLeader = party.leader().orElseThrow().playerId();
        // Usually already handled during membership; this covers an owner who differs while the
        // leader is a member.
        if (!team.getOwner().equals(desiredLeader)) {
            if (!team.getMembers().contains(desiredLeader)) {
                return; // the leader is not in the FTB team yet
            }
            team.transferOwnership(server.createCommandSourceStack(), new NameAndId(desiredLeader, memberName(party, desiredLeader)));
        }

        // The actor is the first online party member in party order, whatever that member's role.
        ServerPlayer actor = party.members().stream()
                .map(PartyMemberView::playerId)
                .map(server.getPlayerList()::getPlayer)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        if (actor == null) {
            return; // promote and demote take an online player as actor
        }

        // The leader is skipped; only the OFFICER and MEMBER ranks are moved, and any other rank
        // is left as it is.
        for (PartyMemberView member : party.members()) {
            if (member.playerId().equals(desiredLeader)) {
                continue;
            }
            TeamRank currentRank = team.getRankForPlayer(member.playerId());
            NameAndId profile = new NameAndId(member.playerId(), member.name());
            if (member.role() == PartyMemberRole.OFFICER && currentRank == TeamRank.MEMBER) {
                team.promote(actor, List.of(profile));
            } else if (member.role() == PartyMemberRole.MEMBER && currentRank == TeamRank.OFFICER) {
                team.demote(actor, List.of(profile));
            }
        }
    }

    /**
     * Each call goes through updateProperty, so clients are only synced for values that actually
     * changed.
     */
    private void synchronizeProperties(MinecraftServer server, PartyTeam team, PartyView party) {
        updateProperty(server, team, TeamProperties.DISPLAY_NAME, normalizedTeamName(party.name()));
        updateProperty(server, team, TeamProperties.COLOR, Color4I.rgb(partyColor(party)));
        updateProperty(server, team, TeamProperties.FREE_TO_JOIN, false);
    }

    private void detachFromCurrentParty(MinecraftServer server, TeamManager manager, UUID playerId, String playerName, PartyTeam target) throws CommandSyntaxException {
        Team current = manager.getTeamForPlayerID(playerId).orElse(null);
        // Players in no party team, or already in the target, are left where they are.
        if (!(current instanceof PartyTeam partyTeam) || partyTeam == target) {
            return;
        }

        UUID otherManagedParty = managedPartyId(partyTeam);
        // When the player owns the team, ownership first passes to the remaining member with the
        // highest rank power, since the owner is not kicked directly.
        if (partyTeam.getOwner().equals(playerId)) {
            List<UUID> successors = partyTeam.getMembers().stream()
                    .filter(member -> !member.equals(playerId))
                    .sorted(Comparator.comparingInt((UUID member) -> partyTeam.getRankForPlayer(member).getPower()).reversed())
                    .toList();
            if (successors.isEmpty()) {
                // Sole member: the player leaves, which the log records as deleting the now-empty
                // team.
                partyTeam.leave(playerId);
                logger.info("Deleted empty conflicting FTB team {} while moving {}", partyTeam.getId(), playerId);
            } else {
                UUID successor = successors.getFirst();
                partyTeam.transferOwnership(server.createCommandSourceStack(), new NameAndId(successor, successor.toString()));
                partyTeam.kick(server.createCommandSourceStack(), List.of(new NameAndId(playerId, playerName)));
            }
        } else {
            partyTeam.kick(server.createCommandSourceStack(), List.of(new NameAndId(playerId, playerName)));
        }

        // That team's own party lost a member, so it is queued for its own reconcile.
        if (otherManagedParty != null) {
            scheduleParty(server, otherManagedParty);
        }
    }

    private void disband(PartyTeam team, MinecraftServer server, String reason) {
        // Skipping invalid teams avoids disbanding a team twice within one reconcile.
        if (!team.isValid()) {
            return;
        }
        try {
            logger.info("Disbanding managed FTB team {}: {}", team.getId(), reason);
            team.forceDisband(server.createCommandSourceStack());
        } catch (CommandSyntaxException | IllegalStateException exception) {
            // Failures are logged rather than thrown, so one failed disband does not stop the loop
            // over stale teams.
            logger.error("Unable to disband managed FTB team {}: {}", team.getId(), reason, exception);
        }
    }

    private List<PartyTeam> findManagedTeams(TeamManager manager, UUID partyId) {
        return manager.getTeams().stream()
                .filter(PartyTeam.class::isInstance)
                .map(PartyTeam.class::cast)
                .filter(Team::isValid)
                .filter(team -> partyId.equals(managedPartyId(team)))
                .toList();
    }

    /**
     * Compares with Objects.equals and writes only on a change. The property's own flag decides
     * whether the change syncs to every player or only to team members.
     */
    private <T> void updateProperty(MinecraftServer server, PartyTeam team, TeamProperty<T> property, T desiredValue) {
        T currentValue = team.getProperty(property);
        if (Objects.equals(currentValue, desiredValue)) {
            return;
        }
        team.setProperty(property, desiredValue);
        if (property.shouldSyncToAll()) {
            team.syncOnePropertyToAll(server, property, desiredValue);
        } else {
            team.syncOnePropertyToTeam(property, desiredValue);
        }
    }

    private boolean isManagerReady() {
        // A NullPointerException here is treated as the FTB Teams API not being ready yet.
        try {
            return FTBTeamsAPI.api().isManagerLoaded();
        } catch (NullPointerException ignored) {
            return false;
        }
    }

    private static Set<UUID> memberIds(PartyView party) {
        Set<UUID> result = new HashSet<>();
        for (PartyMemberView member : party.members()) {
            result.add(member.playerId());
        }
        return result;
    }

    /**
     * Counts the elements of first that are also in second; a value repeated in first counts once
     * per occurrence.
     */
    private static int overlap(Collection<UUID> first, Set<UUID> second) {
        int count = 0;
        for (UUID value : first) {
            if (second.contains(value)) {
                count++;
            }
        }
        return count;
    }

    private static String memberName(PartyView party, UUID memberId) {
        // Falls back to the UUID string when the id is not in the party.
        return party.member(memberId).map(PartyMemberView::name).orElse(memberId.toString());
    }

    /**
     * Trimmed names of three or more characters are kept. Null or blank becomes a fixed default,
     * and shorter names get " Party" appended: " ab " becomes "ab Party".
     */
    private static String normalizedTeamName(String name) {
        String normalized = name == null ? "" : name.trim();
        if (normalized.length() >= 3) {
            return normalized;
        }
        if (normalized.isEmpty()) {
            return "Better Party";
        }
        return normalized + " Party";
    }

    /**
     * Alpha is masked off the leader's colour: 0x80FF0000 becomes 0xFF0000. The fixed light blue
     * is used only when there is no leader.
     */
    private static int partyColor(PartyView party) {
        return party.leader()
                .map(PartyMemberView::colorArgb)
                .map(color -> color & 0x00FFFFFF)
                .orElse(0x4FC3F7);
    }
}
