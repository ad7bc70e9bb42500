package dev.garnevel.addon.ftbteams;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.UUID;

/**
 * The team property that links an FTB party team to the Better Party it mirrors.
 */
final class FtbManagedProperties {
    /**
     * The default is blank, so parsePartyId reads a team without this property as linked to no
     * party.
     */
    static final TeamProperty<String> BETTER_PARTY_ID =
            new TeamProperty<>(GarneVelFtbTeams.MOD_ID + ":better_party_id", "", false);

    private FtbManagedProperties() {
    }

    /**
     * Returns null when the value is absent, blank or not a UUID.
     */
    static UUID parsePartyId(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed first.
            return UUID.fromString(value.trim());
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }
}
