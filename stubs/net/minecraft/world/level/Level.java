// Stand-in for Minecraft's level: which side it is on and its server.
package net.minecraft.world.level;

import net.minecraft.server.MinecraftServer;

public class Level {
    private final MinecraftServer server;
    private final boolean clientSide;

    public Level(MinecraftServer server, boolean clientSide) {
        this.server = server;
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
