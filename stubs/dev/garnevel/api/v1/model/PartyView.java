// Stand-in for the party API's view of a party.
package dev.garnevel.api.v1.model;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public record PartyView(UUID partyId, String name, List<PartyMemberView> members) {
    public Optional<PartyMemberView> leader() {
        return members.stream().filter(member -> member.role() == PartyMemberRole.LEADER).findFirst();
    }

    public Optional<PartyMemberView> member(UUID playerId) {
        return members.stream().filter(member -> member.playerId().equals(playerId)).findFirst();
    }
}
