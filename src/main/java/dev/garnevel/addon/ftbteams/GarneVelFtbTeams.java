/*
 * Keeps FTB Teams teams in step with parties from the GarneVel party API by turning events from
 * both sides into requests on one PartySyncService. Party changes, player team changes, team
 * property, ownership and deletion events, and player logins each pass a single party id to
 * scheduleParty. Manager load, server start and a periodic tick check instead ask for a full
 * sweep. Teams are mapped back to parties through managedPartyId, and the BETTER_PARTY_ID property
 * is registered with FTB Teams when it collects team properties. While a server runs, FTB Teams is
 * set to create parties only from its API; on stop, sync state for that server is cleared and the
 * flag is lifted.
 */
package dev.garnevel.addon.ftbteams;

import dev.garnevel.api.v1.GarneVelApi;
import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.api.v1.server.GarneVelServerApi;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.event.TeamManagerEvent;
import dev.ftb.mods.ftbteams.api.neoforge.FTBTeamsEvent;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(GarneVelFtbTeams.MOD_ID)
public final class GarneVelFtbTeams {
    public static final String MOD_ID = "better_party_ftb_teams";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Every handler in this class funnels its work through this one instance, so it is the only
     * shared state besides the subscription.
     */
    private final PartySyncService syncService = new PartySyncService(LOGGER);
    private final Subscription garneVelSubscription;

    @SuppressWarnings("unused")
    public GarneVelFtbTeams(IEventBus ignoredModBus) {
        // Throwing here aborts mod construction, so no listener is registered when API version 1
        // is not supported.
        if (!GarneVelApi.supports(1)) {
            throw new IllegalStateException("Better Party API 1.x is required, but found API 1.1");
        }

        // All listeners go on the NeoForge game bus; the mod bus handed to the constructor is not
        // used.
        IEventBus eventBus = NeoForge.EVENT_BUS;

        eventBus.addListener(FTBTeamsEvent.CollectTeamProperties.class, this::onCollectTeamProperties);
        eventBus.addListener(FTBTeamsEvent.TeamManager.class, this::onFtbTeamManager);
        eventBus.addListener(FTBTeamsEvent.PlayerChangedTeam.class, this::onFtbPlayerChangedTeam);
        eventBus.addListener(FTBTeamsEvent.TeamPropertiesChanged.class, this::onFtbPropertiesChanged);
        eventBus.addListener(FTBTeamsEvent.PlayerTransferredOwnership.class, this::onFtbOwnershipChanged);
        eventBus.addListener(FTBTeamsEvent.TeamDeleted.class, this::onFtbTeamDeleted);

        eventBus.addListener(PlayerEvent.PlayerLoggedInEvent.class, this::onPlayerLoggedIn);
        eventBus.addListener(ServerStartedEvent.class, this::onServerStarted);
        eventBus.addListener(ServerStoppedEvent.class, this::onServerStopped);
        eventBus.addListener(ServerTickEvent.Post.class, this::onServerTick);

        // The subscription handle is kept in a field. The listener prefers the party after the
        // change and falls back to the previous party when there is no current one; an event with
        // neither is skipped.
        this.garneVelSubscription = GarneVelServerApi.addPartyChangeListener(event -> {
            PartyView affectedParty = event.currentParty().or(() -> event.previousParty()).orElse(null);
            if (affectedParty != null) {
                this.syncService.scheduleParty(event.server(), affectedParty.partyId());
            }
        });

        LOGGER.info("Loaded Better Party API {} integration for FTB Teams", "1.1");
    }

    private void onCollectTeamProperties(FTBTeamsEvent.CollectTeamProperties event) {
        event.addProperty(FtbManagedProperties.BETTER_PARTY_ID);
    }

    private void onFtbTeamManager(FTBTeamsEvent.TeamManager event) {
        // Only the LOADED action matters; it repeats the server-start setup so the flag and sweep
        // also apply once the team manager is ready.
        if (event.getAction() == TeamManagerEvent.Action.LOADED) {
            FTBTeamsAPI.api().setPartyCreationFromAPIOnly(true);
            this.syncService.scheduleFullSweep(event.getEventData().manager().getServer());
        }
    }

    private void onFtbPlayerChangedTeam(FTBTeamsEvent.PlayerChangedTeam event) {
        // Client teams give a null server and the event is dropped.
        MinecraftServer server = event.getEventData().team().isClientTeam() ? null :
            FTBTeamsAPI.api().getManager().getServer();
        if (server == null) {
            return;
        }

        UUID playerId = event.getEventData().playerId();
        GarneVelServerApi.partyOf(server, playerId)
            .map(PartyView::partyId)
            .ifPresent(partyId -> this.syncService.scheduleParty(server, partyId));

        // Both the player's current party and the party linked to the team they left are
        // scheduled, so a move between teams refreshes both sides.
        if (event.getEventData().previousTeam() != null) {
            UUID previousManagedParty = this.syncService.managedPartyId(event.getEventData().previousTeam());
            if (previousManagedParty != null) {
                this.syncService.scheduleParty(server, previousManagedParty);
            }
        }
    }

    private void onFtbPropertiesChanged(FTBTeamsEvent.TeamPropertiesChanged event) {
        // Client-side copies are skipped so only server property changes reach the sync service.
        if (event.getEventData().isClient()) {
            return;
        }
        this.scheduleManagedTeam(event.getEventData().team());
    }

    private void onFtbOwnershipChanged(FTBTeamsEvent.PlayerTransferredOwnership event) {
        this.scheduleManagedTeam(event.getEventData().team());
    }

    private void onFtbTeamDeleted(FTBTeamsEvent.TeamDeleted event) {
        this.scheduleManagedTeam(event.getEventData().team());
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        MinecraftServer server = event.getEntity().level().getServer();
        if (server != null) {
            GarneVelServerApi.partyOf(server, event.getEntity().getUUID())
                .map(PartyView::partyId)
                .ifPresent(partyId -> this.syncService.scheduleParty(server, partyId));
        }
    }

    private void onServerStarted(ServerStartedEvent event) {
        // API-only creation is switched on before the first sweep runs.
        FTBTeamsAPI.api().setPartyCreationFromAPIOnly(true);
        this.syncService.scheduleFullSweep(event.getServer());
    }

    private void onServerStopped(ServerStoppedEvent event) {
        // Reverses onServerStarted: sync state for this server is cleared and FTB Teams may again
        // create parties outside its API.
        this.syncService.clear(event.getServer());
        FTBTeamsAPI.api().setPartyCreationFromAPIOnly(false);
    }

    private void onServerTick(ServerTickEvent.Post event) {
        // Full sweep every 20 ticks
        if (event.getServer().getTickCount() % 20 == 0) {
            this.syncService.scheduleFullSweep(event.getServer());
        }
    }

    /**
     * Teams with no linked party are ignored. So is any call made before the FTB Teams manager has
     * loaded, because the server is taken from that manager.
     */
    private void scheduleManagedTeam(Team team) {
        UUID partyId = this.syncService.managedPartyId(team);
        if (partyId == null || !FTBTeamsAPI.api().isManagerLoaded()) {
            return;
        }
        this.syncService.scheduleParty(FTBTeamsAPI.api().getManager().getServer(), partyId);
    }
}
