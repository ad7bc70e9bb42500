// Stand-in for the party API's view of a party member.
package dev.garnevel.api.v1.model;

import java.util.UUID;

public record PartyMemberView(UUID playerId, String name, PartyMemberRole role, int colorArgb) {
}
