// Stand-in for FTB Teams' team property: an id, a default, and whether every client is sent it.
package dev.ftb.mods.ftbteams.api.property;

public record TeamProperty<T>(String id, T defaultValue, boolean shouldSyncToAll) {
}
