// Stand-in for Minecraft's command source: who runs a command, here always the server.
package net.minecraft.commands;

import net.minecraft.server.MinecraftServer;

public record CommandSourceStack(MinecraftServer server) {
}
