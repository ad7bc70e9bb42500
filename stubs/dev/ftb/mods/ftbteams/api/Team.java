// Stand-in for FTB Teams' team: an owner, ranked members and properties.
package dev.ftb.mods.ftbteams.api;

import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Team {
    protected final TeamManager manager;
    protected final Map<UUID, TeamRank> ranks = new LinkedHashMap<>();
    protected UUID owner;
    boolean valid = true;
    private final UUID id;
    private final Map<TeamProperty<?>, Object> properties = new HashMap<>();

    public Team(TeamManager manager, UUID id, UUID owner) {
        this.manager = manager;
        this.id = id;
        this.owner = owner;
    }

    public UUID getId() {
        return id;
    }

    public UUID getOwner() {
        return owner;
    }

    public Set<UUID> getMembers() {
        return new LinkedHashSet<>(ranks.keySet());
    }

    /** Null for a player who is not a member. */
    public TeamRank getRankForPlayer(UUID playerId) {
        return ranks.get(playerId);
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isPartyTeam() {
        return false;
    }

    public boolean isClientTeam() {
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T> T getProperty(TeamProperty<T> property) {
        return (T) properties.getOrDefault(property, property.defaultValue());
    }

    public <T> void setProperty(TeamProperty<T> property, T value) {
        properties.put(property, value);
    }
}
