// Stand-in for the party API's server side: each server's parties in memory, and change listeners.
package dev.garnevel.api.v1.server;

import dev.garnevel.api.v1.Subscription;
import dev.garnevel.api.v1.model.PartyView;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

public final class GarneVelServerApi {
    private static final Map<MinecraftServer, Map<UUID, PartyView>> PARTIES = new ConcurrentHashMap<>();
    private static final List<Consumer<PartyChangeEvent>> LISTENERS = new CopyOnWriteArrayList<>();

    private GarneVelServerApi() {
    }

    public record PartyChangeEvent(MinecraftServer server, Optional<PartyView> previousParty, Optional<PartyView> currentParty) {
    }

    public static Subscription addPartyChangeListener(Consumer<PartyChangeEvent> listener) {
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    public static Optional<PartyView> partyOf(MinecraftServer server, UUID playerId) {
        return parties(server).values().stream().filter(party -> party.member(playerId).isPresent()).findFirst();
    }

    public static Optional<PartyView> partyById(MinecraftServer server, UUID partyId) {
        return Optional.ofNullable(parties(server).get(partyId));
    }

    /** Creates or replaces a party, as the party mod does, and tells every listener. */
    public static void saveParty(MinecraftServer server, PartyView party) {
        notify(server, parties(server).put(party.partyId(), party), party);
    }

    public static void removeParty(MinecraftServer server, UUID partyId) {
        notify(server, parties(server).remove(partyId), null);
    }

    private static Map<UUID, PartyView> parties(MinecraftServer server) {
        return PARTIES.computeIfAbsent(server, ignored -> new ConcurrentHashMap<>());
    }

    private static void notify(MinecraftServer server, PartyView previous, PartyView current) {
        PartyChangeEvent event = new PartyChangeEvent(server, Optional.ofNullable(previous), Optional.ofNullable(current));
        LISTENERS.forEach(listener -> listener.accept(event));
    }
}
