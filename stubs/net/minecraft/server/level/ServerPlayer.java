// Stand-in for Minecraft's server-side player: an id, a name and a server-side level.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerPlayer {
    private final UUID id;
    private final String name;
    private final Level level;

    public ServerPlayer(MinecraftServer server, UUID id, String name) {
        this.id = id;
        this.name = name;
        // Each player gets a fresh level here, unlike Minecraft's shared levels.
        this.level = new Level(server, false);
    }

    public UUID getUUID() {
        return id;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public Level level() {
        return level;
    }
}
