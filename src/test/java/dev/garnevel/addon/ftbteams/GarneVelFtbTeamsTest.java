/*
 * Exercises the FTB Teams bridge end to end: each test saves or removes a party through
 * GarneVelServerApi or posts an FTB Teams event, lets the mod's listeners queue work on the
 * server, runs that work with server.tick(), and then inspects the teams of the current manager.
 * JUnit builds a new instance for every test, so the fields give each test its own server,
 * manager, party id and players. The mod, the NeoForge bus and the FTBTeamsAPI object stay shared
 * across tests. A test therefore checks the effect of a save only after ticking, and uses
 * pendingTasks to count what its listeners queued. A party counts as mirrored when a party team
 * stores its id in BETTER_PARTY_ID.
 */
package dev.garnevel.addon.ftbteams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.garnevel.api.v1.GarneVelApi;
import dev.garnevel.api.v1.model.PartyMemberRole;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.api.v1.server.GarneVelServerApi;
import dev.ftb.mods.ftblibrary.icon.Color4I;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.TeamRank;
import dev.ftb.mods.ftbteams.api.neoforge.FTBTeamsEvent;
import dev.ftb.mods.ftbteams.api.property.TeamProperties;
import dev.ftb.mods.ftbteams.data.PartyTeam;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;

/**
 * Drives the mod as its host does. The game bus and the party API's listeners are static, so the
 * mod is loaded once; each test has a fresh server with its own FTB Teams manager.
 */
class GarneVelFtbTeamsTest {
    static {
        // Runs once, before any instance field is set, so every test's manager load below already
        // reaches the mod's listeners; it passes the version check because GarneVelApi.version
        // starts as 1.1.
        new GarneVelFtbTeams(BusBuilder.builder().build());
    }

    /**
     * A single static object, so its manager and its API-only creation flag carry over from one
     * test to the next; loadManager replaces the manager each time.
     */
    private final FTBTeamsAPI.API ftbTeams = FTBTeamsAPI.api();
    private final MinecraftServer server = new MinecraftServer();
    /**
     * Loading posts CollectTeamProperties and then LOADED, so every test starts with the id
     * property collected and the mod's start-up sweep queued on this server. A test that loads
     * again must reassign this field, since mirrors() reads teams from it.
     */
    private TeamManager manager = ftbTeams.loadManager(server);
    /**
     * save() always uses this id, so each save in a test replaces the same party and its change
     * event carries the previous version.
     */
    private final UUID partyId = UUID.randomUUID();
    private final UUID ana = UUID.randomUUID();
    private final UUID ben = UUID.randomUUID();
    private final UUID cal = UUID.randomUUID();
    private final UUID dan = UUID.randomUUID();
    private final UUID eve = UUID.randomUUID();
    private final UUID fay = UUID.randomUUID();
    private final UUID gus = UUID.randomUUID();
    private final UUID hal = UUID.randomUUID();

    @Test
    void loadRefusesWithoutApiV1AndQueuesOneReconcilePerBurstOfPartyChanges() {
        // supports(1) checks for a "1." prefix, so "2.0" fails it and the constructor is expected
        // to refuse; the finally restores 1.1 so the shared value cannot break later tests.
        GarneVelApi.version = "2.0";
        try {
            assertThrows(IllegalStateException.class, () -> new GarneVelFtbTeams(BusBuilder.builder().build()));
        } finally {
            GarneVelApi.version = "1.1";
        }
        // Runs the work queued by this test's manager load first, so the count below reflects only
        // what the two saves queue.
        server.tick();
        save("Crew", member(ana, PartyMemberRole.LEADER));
        save("Crew", member(ana, PartyMemberRole.LEADER), member(ben, PartyMemberRole.MEMBER));
        // Two saves in a row, the second adding ben, are expected to queue a single reconcile
        // rather than one per change.
        assertEquals(1, server.pendingTasks());
    }

    @Test
    void collectingTeamPropertiesAddsThePartyIdProperty() {
        // The id property reaches the manager's list only through the CollectTeamProperties event
        // posted while the manager loads.
        assertTrue(manager.properties.contains(FtbManagedProperties.BETTER_PARTY_ID));
    }

    @Test
    void lifecycleSetsApiOnlyCreationAndSweepsEveryTwentiethTick() throws CommandSyntaxException {
        // Stopping the server is expected to clear the API-only flag that the first load set.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertFalse(ftbTeams.isPartyCreationFromAPIOnly());
        manager = ftbTeams.loadManager(server);
        assertTrue(ftbTeams.isPartyCreationFromAPIOnly());
        assertEquals(2, server.pendingTasks()); // the stop dropped the bookkeeping of the first load's sweep
        // Cleared by hand so the next check shows that ServerStartedEvent alone sets the flag
        // again, apart from any load.
        ftbTeams.setPartyCreationFromAPIOnly(false);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        assertTrue(ftbTeams.isPartyCreationFromAPIOnly());
        assertEquals(2, server.pendingTasks()); // a sweep is queued already
        // Tick 1 of 20: after 18 more ticks (19 in all) the stale team must still stand, and the
        // next tick, the 20th, must disband it.
        server.tick();

        PartyTeam stale = team(online(ana));
        // A random id names no saved party, so the sweep is expected to treat this team as the
        // mirror of a gone party.
        stale.setProperty(FtbManagedProperties.BETTER_PARTY_ID, UUID.randomUUID().toString());
        tick(18);
        assertTrue(stale.isValid());
        server.tick();
        assertFalse(stale.isValid());
    }

    @Test
    void mirrorsAPartyWithALeaderIntoANewTeam() {
        online(ana);
        online(ben);
        // No member has the LEADER role, so the party is expected to stay unmirrored, even though
        // ana and ben are online.
        save(" ab ", member(ana, PartyMemberRole.OFFICER), member(ben, PartyMemberRole.MEMBER));
        server.tick();
        assertNull(mirror());

        // The leader's colour 0x80123456 has alpha 0x80, yet the expected team colour is
        // rgb(0x123456), that is 0xFF123456: only the low 24 bits are kept, and the colour is
        // forced opaque. cal is offline but is still expected to join.
        save(" ab ", new PartyMemberView(ana, "ana", PartyMemberRole.LEADER, 0x80123456),
                member(ben, PartyMemberRole.OFFICER), member(cal, PartyMemberRole.MEMBER));
        server.tick();
        PartyTeam team = mirror();
        // Roles are expected to map to ranks: LEADER becomes owner, OFFICER stays OFFICER and
        // MEMBER stays MEMBER.
        assertEquals(ana, team.getOwner());
        assertEquals(Set.of(ana, ben, cal), team.getMembers());
        assertEquals(TeamRank.OFFICER, team.getRankForPlayer(ben));
        assertEquals(TeamRank.MEMBER, team.getRankForPlayer(cal));
        // The test expects " ab " to be trimmed and shown as "ab Party", while the other tests
        // expect "Crew" to be kept as it is.
        assertEquals("ab Party", team.getProperty(TeamProperties.DISPLAY_NAME));
        assertEquals(Color4I.rgb(0x123456), team.getProperty(TeamProperties.COLOR));
        assertFalse(team.getProperty(TeamProperties.FREE_TO_JOIN));
    }

    @Test
    void adoptsAMembersTeamOwnedByTheLeaderBeforeOneSharingMoreMembers() throws CommandSyntaxException {
        // ana's own team is open to join, so the test can check that adoption closes it.
        PartyTeam leaders = team(online(ana));
        leaders.setProperty(TeamProperties.FREE_TO_JOIN, true);
        // ben's team shares two party members, against one in ana's, yet ana's is expected to win
        // because the party leader owns it.
        PartyTeam officers = team(online(ben), cal);
        save("Crew", member(ana, PartyMemberRole.LEADER), member(ben, PartyMemberRole.OFFICER), member(cal, PartyMemberRole.MEMBER));
        server.tick();
        assertSame(leaders, mirror());
        assertEquals(Set.of(ana, ben, cal), leaders.getMembers());
        assertFalse(leaders.getProperty(TeamProperties.FREE_TO_JOIN));
        // The losing candidate is expected to be disbanded so that ben and cal can move into the
        // adopted team; PartyTeam.join refuses a player who is already in a party team.
        assertFalse(officers.isValid());
    }

    @Test
    void adoptionSkipsTeamsOwnedByOutsidersAndPrefersMoreSharedMembers() throws CommandSyntaxException {
        // dan's team shares three party members (ben, cal and eve), but dan is not in the party,
        // so it must not be adopted.
        team(online(dan), ben, cal, eve);
        // fay's team shares two members (fay and gus) and hal's shares one (hal). The leader ana
        // is offline and in no party team, so fay's team is expected to win for sharing more.
        PartyTeam fays = team(online(fay), gus);
        team(online(hal));
        save("Crew", member(ana, PartyMemberRole.LEADER), member(ben, PartyMemberRole.MEMBER), member(cal, PartyMemberRole.MEMBER),
                member(eve, PartyMemberRole.MEMBER), member(fay, PartyMemberRole.MEMBER), member(gus, PartyMemberRole.MEMBER),
                member(hal, PartyMemberRole.MEMBER));
        server.tick();
        assertSame(fays, mirror());
    }

    @Test
    void followsJoinsLeavesLeaderRoleNameAndColourChanges() throws CommandSyntaxException {
        online(ana);
        save("Crew", member(ana, PartyMemberRole.LEADER), member(ben, PartyMemberRole.MEMBER), member(gus, PartyMemberRole.MEMBER));
        server.tick();
        PartyTeam team = mirror();
        // Clears what the team's creation sent, so the lists checked below hold only this test's
        // rename and recolour.
        team.sentToAll.clear();
        team.sentToTeam.clear();
        // cal owns a team with dan and eve, and eve is promoted. When cal leaves for the party,
        // the officer eve, not the member dan, is expected to inherit the team.
        PartyTeam handedOver = team(online(cal), dan, eve);
        handedOver.promote(null, List.of(new NameAndId(eve, "eve")));
        // fay is alone in her team, so her leaving for the party should delete it, as leave() does
        // for a lone owner.
        PartyTeam lone = team(online(fay));

        // This one save makes ben the leader, drops gus, adds cal and fay, and renames and
        // recolours the party; all of it is reconciled in one tick.
        save("Crew 2", new PartyMemberView(ben, "ben", PartyMemberRole.LEADER, 0xFF654321),
                member(ana, PartyMemberRole.MEMBER), member(cal, PartyMemberRole.OFFICER), member(fay, PartyMemberRole.MEMBER));
        server.tick();
        assertEquals(ben, team.getOwner());
        assertEquals(Set.of(ana, ben, cal, fay), team.getMembers());
        assertEquals(TeamRank.MEMBER, team.getRankForPlayer(ana));
        assertEquals(TeamRank.OFFICER, team.getRankForPlayer(cal));
        assertEquals("Crew 2", team.getProperty(TeamProperties.DISPLAY_NAME));
        assertEquals(Color4I.rgb(0x654321), team.getProperty(TeamProperties.COLOR));
        // DISPLAY_NAME and COLOR both have shouldSyncToAll set, so each change is expected to
        // reach every client once, in that order, and nothing is sent to the team alone.
        assertEquals(List.of(TeamProperties.DISPLAY_NAME, TeamProperties.COLOR), team.sentToAll);
        assertEquals(List.of(), team.sentToTeam);
        assertEquals(eve, handedOver.getOwner());
        assertEquals(Set.of(dan, eve), handedOver.getMembers());
        assertFalse(lone.isValid());
    }

    @Test
    void disbandsTheWorseDuplicateAndEveryMirrorOfAGoneParty() throws CommandSyntaxException {
        // Both teams are tagged with the same party. eve's shares one party member (ben) and cal's
        // shares two (cal and dan), so eve's is the worse duplicate; eve herself is outside the
        // party.
        PartyTeam fewer = team(online(eve), ben);
        PartyTeam more = team(online(cal), dan);
        fewer.setProperty(FtbManagedProperties.BETTER_PARTY_ID, partyId.toString());
        more.setProperty(FtbManagedProperties.BETTER_PARTY_ID, partyId.toString());
        save("Crew", member(ana, PartyMemberRole.LEADER), member(ben, PartyMemberRole.MEMBER),
                member(cal, PartyMemberRole.MEMBER), member(dan, PartyMemberRole.MEMBER));
        server.tick();
        assertFalse(fewer.isValid());
        assertEquals(List.of(more), mirrors());
        // The kept duplicate is expected to pass to the party leader ana, even though cal created
        // it.
        assertEquals(ana, more.getOwner());

        // Removing the party sends an event with no current party, which is expected to disband
        // every mirror of it.
        GarneVelServerApi.removeParty(server, partyId);
        server.tick();
        assertFalse(more.isValid());
        // ana is back in her personal team, which reports isPartyTeam as false.
        assertFalse(manager.getTeamForPlayerID(ana).orElseThrow().isPartyTeam());
    }

    @Test
    void ftbSideChangesToAMirrorAreUndoneAndOthersIgnored() throws CommandSyntaxException {
        online(ana);
        save("Crew", member(ana, PartyMemberRole.LEADER), member(ben, PartyMemberRole.MEMBER));
        server.tick();
        PartyTeam team = mirror();
        team.setProperty(TeamProperties.DISPLAY_NAME, "Renamed");
        // A change made on the client, and a change to an untagged team, must both queue nothing.
        propertiesChanged(team, true);
        propertiesChanged(team(online(cal)), false);
        assertEquals(0, server.pendingTasks());
        // A server-side change to the mirror queues a reconcile, which is expected to restore the
        // party's name.
        propertiesChanged(team, false);
        server.tick();
        assertEquals("Crew", team.getProperty(TeamProperties.DISPLAY_NAME));

        // Ownership changed from the FTB side is expected to go back to the party leader on the
        // next tick.
        team.transferOwnership(server.createCommandSourceStack(), new NameAndId(ben, "ben"));
        server.tick();
        assertEquals(ana, team.getOwner());
        // kick moves ben to his personal team and posts PlayerChangedTeam; the mirror is expected
        // to take him back.
        team.kick(server.createCommandSourceStack(), List.of(new NameAndId(ben, "ben")));
        server.tick();
        assertTrue(team.getMembers().contains(ben));
        // The event names the mirror with a null previous team and is still expected to queue
        // exactly one task.
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent.PlayerChangedTeam(new FTBTeamsEvent.PlayerChangedTeamData(team, ben, null)));
        assertEquals(1, server.pendingTasks());
        server.tick();
        // A bare TeamDeleted event for the mirror is expected to queue one task; the team itself
        // is not deleted here.
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent.TeamDeleted(new FTBTeamsEvent.TeamData(team)));
        assertEquals(1, server.pendingTasks());
    }

    @Test
    void aMemberLoggingInGetsThePartyMirrored() {
        // ana is offline and has no team to adopt, and the test expects no mirror yet.
        save("Crew", member(ana, PartyMemberRole.LEADER));
        server.tick();
        assertNull(mirror());
        // Her arrival is expected to queue the reconcile that creates the team with her as owner.
        online(ana);
        server.tick();
        assertEquals(ana, mirror().getOwner());
    }

    @Test
    void nothingRunsBeforeTheManagerLoadsAndItsSweepMirrorsOnlinePlayersParties() throws CommandSyntaxException {
        // Runs the work of the field's load before the manager is taken away.
        server.tick();
        PartyTeam managed = team(online(ben));
        // Tagged with this party before the party exists. The team lives in the manager that is
        // about to be dropped, so mirrors() cannot see it after the reload.
        managed.setProperty(FtbManagedProperties.BETTER_PARTY_ID, partyId.toString());
        // With no manager loaded, the property event, the login and the save below are expected
        // neither to fail nor to take effect.
        ftbTeams.unloadManager();
        propertiesChanged(managed, false);
        online(ana);
        save("Crew", member(ana, PartyMemberRole.LEADER));
        server.tick();
        // Reassigned so that mirrors() reads the new, empty manager.
        manager = ftbTeams.loadManager(server);
        assertNull(mirror());
        // The sweep queued by this load is expected to find online ana's party and mirror it.
        server.tick();
        assertEquals(ana, mirror().getOwner());
    }

    private ServerPlayer online(UUID playerId) {
        // Uses the id as the player's name; the returned player is what createPartyTeam needs as
        // its owner.
        return server.getPlayerList().placeNewPlayer(playerId, playerId.toString());
    }

    private PartyTeam team(ServerPlayer owner, UUID... members) throws CommandSyntaxException {
        // Throws if the owner is already in a party team. Each extra member joins while offline,
        // with a null player, and gets the MEMBER rank.
        PartyTeam team = (PartyTeam) manager.createPartyTeam(owner, "Own team", "", Color4I.rgb(0));
        for (UUID member : members) {
            team.join(null, new NameAndId(member, member.toString()));
        }
        return team;
    }

    private static PartyMemberView member(UUID playerId, PartyMemberRole role) {
        // Uses opaque black as the colour; the tests that check colour build the leader's view by
        // hand.
        return new PartyMemberView(playerId, playerId.toString(), role, 0xFF000000);
    }

    private void save(String name, PartyMemberView... members) {
        GarneVelServerApi.saveParty(server, new PartyView(partyId, name, List.of(members)));
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) {
            server.tick();
        }
    }

    private void propertiesChanged(PartyTeam team, boolean isClient) {
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent.TeamPropertiesChanged(new FTBTeamsEvent.TeamPropertiesChangedData(team, isClient)));
    }

    private List<PartyTeam> mirrors() {
        // Keeps every tagged party team of the current manager, so a list of one shows that a
        // duplicate was removed.
        return manager.getTeams().stream().filter(PartyTeam.class::isInstance).map(PartyTeam.class::cast)
                .filter(team -> partyId.toString().equals(team.getProperty(FtbManagedProperties.BETTER_PARTY_ID)))
                .toList();
    }

    private PartyTeam mirror() {
        // Null when no team carries the id; when there are duplicates it returns the first.
        return mirrors().stream().findFirst().orElse(null);
    }
}
