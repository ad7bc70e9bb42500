// Stand-in for Minecraft's list of online players.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in, as the host does, and posts the logged-in event. */
    public ServerPlayer placeNewPlayer(UUID id, String name) {
        ServerPlayer player = new ServerPlayer(server, id, name);
        players.put(id, player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * Returns a copy; Minecraft returns its live list.
     */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players.values());
    }

    /** Null when the player is offline. */
    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }
}
