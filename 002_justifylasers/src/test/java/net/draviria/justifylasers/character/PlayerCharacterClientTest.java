package net.draviria.justifylasers.character;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.client.ClientSettings;

import org.junit.jupiter.api.Test;

/** Runs in the client JVM. */
class PlayerCharacterClientTest {
	@Test
	void theCharacterChosenOnTheClientIsTheServerPlayersAndItsStateComesBack() {
		ClientTestWorld.server();
		try {
			ClientSettings.get().playerCharacter = 2;
			// The client sends its choice at the end of a tick, the server applies it at the next and sends the state back.
			ClientTestWorld.tick(3);
			assertEquals(2, ((PlayerCharacter) ClientTestWorld.host()).justifyCharacter());
			assertEquals(2, ((PlayerCharacter) ClientTestWorld.client().player).justifyCharacter());
		} finally {
			ClientSettings.get().playerCharacter = 0;
			ClientTestWorld.tick(3);
		}
	}
}
