// Stand-in for Minecraft's player profile: an id and a name.
package net.minecraft.server.players;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
}
