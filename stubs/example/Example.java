// The example: plays the host's part (NeoForge, FTB Teams, the party mod) on the stand-ins, and
// prints the party teams that the mod mirrors as the party changes.
package example;

import dev.garnevel.addon.ftbteams.GarneVelFtbTeams;
import dev.garnevel.api.v1.model.PartyMemberRole;
import dev.garnevel.api.v1.model.PartyMemberView;
import dev.garnevel.api.v1.model.PartyView;
import dev.garnevel.api.v1.server.GarneVelServerApi;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.property.TeamProperty;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class Example {
    private static final UUID ANA = UUID.nameUUIDFromBytes("Ana".getBytes());
    private static final UUID BEN = UUID.nameUUIDFromBytes("Ben".getBytes());
    private static final UUID CAL = UUID.nameUUIDFromBytes("Cal".getBytes());
    private static final Map<UUID, String> NAMES = Map.of(ANA, "Ana", BEN, "Ben", CAL, "Cal");

    public static void main(String[] args) {
        // The stub server is a plain class built directly with no world or network, unlike
        // Minecraft's MinecraftServer, which is abstract.
        MinecraftServer server = new MinecraftServer();
        new GarneVelFtbTeams(BusBuilder.builder().build());
        TeamManager manager = FTBTeamsAPI.api().loadManager(server);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // This stub logs a player in from just an id and a name, while Minecraft's placeNewPlayer
        // takes a connection and an existing player.
        server.getPlayerList().placeNewPlayer(ANA, "Ana");
        server.getPlayerList().placeNewPlayer(BEN, "Ben"); // Cal stays offline

        UUID partyId = UUID.nameUUIDFromBytes("Miners".getBytes());
        GarneVelServerApi.saveParty(server, new PartyView(partyId, "Miners", List.of(
                new PartyMemberView(ANA, "Ana", PartyMemberRole.LEADER, 0xFF3366CC),
                new PartyMemberView(BEN, "Ben", PartyMemberRole.OFFICER, 0xFF22AA22),
                new PartyMemberView(CAL, "Cal", PartyMemberRole.MEMBER, 0xFFAA2222))));
        server.tick();
        print("A party of Ana (leader), Ben (officer) and Cal (member, offline)", manager);

        GarneVelServerApi.saveParty(server, new PartyView(partyId, "Deep Miners", List.of(
                new PartyMemberView(BEN, "Ben", PartyMemberRole.LEADER, 0xFF22AA22),
                new PartyMemberView(ANA, "Ana", PartyMemberRole.MEMBER, 0xFF3366CC))));
        server.tick();
        print("Cal left, Ben leads, the party is renamed", manager);

        GarneVelServerApi.removeParty(server, partyId);
        server.tick();
        print("The party is disbanded", manager);

        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    private static void print(String title, TeamManager manager) {
        System.out.println("== " + title);
        List<Team> partyTeams = manager.getTeams().stream().filter(Team::isPartyTeam).toList();
        if (partyTeams.isEmpty()) {
            System.out.println("   no party teams");
        }
        for (Team team : partyTeams) {
            System.out.println("   team " + team.getId() + ", owner " + NAMES.get(team.getOwner()));
            for (UUID member : team.getMembers()) {
                System.out.println("     member " + NAMES.get(member) + ": " + team.getRankForPlayer(member));
            }
            for (TeamProperty<?> property : manager.properties) {
                System.out.println("     " + property.id() + " = " + team.getProperty(property));
            }
        }
    }
}
