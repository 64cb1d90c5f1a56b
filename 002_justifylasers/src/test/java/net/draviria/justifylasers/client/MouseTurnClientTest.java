package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The pointer's moves reach the local player through MouseHandler.turnPlayer, where MirrorMouseMixin scales them. */
class MouseTurnClientTest {
	@Test
	void movingThePointerTurnsThePlayerAndTheServerGetsTheYaw() {
		Minecraft client = ClientTestWorld.client();
		ClientTestWorld.moveHost(ClientTestWorld.area().offset(16, 0, 16));
		ClientTestWorld.tick(1);
		float yaw = client.player.getYRot();
		double x = client.mouseHandler.xpos();
		double y = client.mouseHandler.ypos();
		// 200 pixels right at the default sensitivity, with no zoom or mirror taking the motion: 30 degrees.
		ClientTestWorld.input("move " + (x + 100) + " " + y, "move " + (x + 200) + " " + y);
		assertEquals(yaw + 30.0F, client.player.getYRot(), 1.0E-3);
		ClientTestWorld.tick(2);
		assertEquals(client.player.getYRot(), ClientTestWorld.host().getYRot(), 1.0E-3);
	}
}
