package net.draviria.justifylasers.character;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.network.PlayerCharacterStatePayload;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Runs in the client JVM. */
class PlayerCharacterClientTest {
	@Test
	void theCharacterChosenOnTheClientIsTheServerPlayersAndItsStateComesBack() {
		MinecraftServer server = Launcher.start(true);
		ServerPlayer host = server.getPlayerList().getPlayers().get(0);
		List<PlayerCharacterStatePayload> received = new ArrayList<>();
		Consumer<PlayerCharacterStatePayload> receiver = PlayerCharacterStatePayload.receiver;
		PlayerCharacterStatePayload.receiver = state -> {
			received.add(state);
			receiver.accept(state);
		};
		try {
			ClientSettings.get().playerCharacter = 2;
			// The client sends its choice at the end of a tick, the server applies it at the next and sends the state back.
			Launcher.tick(server, 3);
			assertEquals(2, ((PlayerCharacter) host).justifyCharacter());
			PlayerCharacterStatePayload state = received.getLast();
			assertEquals(host.getId(), state.entityId());
			assertEquals(host.getUUID(), state.uuid());
			assertEquals(2, state.character());
		} finally {
			ClientSettings.get().playerCharacter = 0;
			Launcher.tick(server, 3);
			PlayerCharacterStatePayload.receiver = receiver;
		}
	}
}
