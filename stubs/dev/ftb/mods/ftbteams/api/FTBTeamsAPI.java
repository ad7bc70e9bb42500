// Stand-in for FTB Teams' API entry point: the loaded team manager and the API-only creation flag.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.event.TeamManagerEvent;
import dev.ftb.mods.ftbteams.api.neoforge.FTBTeamsEvent;

import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.common.NeoForge;

public final class FTBTeamsAPI {
    private static final API INSTANCE = new API();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return INSTANCE;
    }

    public static final class API {
        private TeamManager manager;
        private boolean partyCreationFromAPIOnly;

        public boolean isManagerLoaded() {
            return manager != null;
        }

        public TeamManager getManager() {
            return manager;
        }

        public void setPartyCreationFromAPIOnly(boolean partyCreationFromAPIOnly) {
            this.partyCreationFromAPIOnly = partyCreationFromAPIOnly;
        }

        public boolean isPartyCreationFromAPIOnly() {
            return partyCreationFromAPIOnly;
        }

        /** Loads a server's team manager: the team properties are collected, then LOADED is posted. */
        public TeamManager loadManager(MinecraftServer server) {
            // FTB Teams creates and loads its manager itself as the server starts; in this stub
            // that happens only when a caller invokes loadManager.
            TeamManager loaded = new TeamManager(server);
            NeoForge.EVENT_BUS.post(new FTBTeamsEvent.CollectTeamProperties(loaded.properties));
            manager = loaded;
            NeoForge.EVENT_BUS.post(new FTBTeamsEvent.TeamManager(new TeamManagerEvent(loaded, TeamManagerEvent.Action.LOADED)));
            return loaded;
        }

        public void unloadManager() {
            manager = null;
        }
    }
}
