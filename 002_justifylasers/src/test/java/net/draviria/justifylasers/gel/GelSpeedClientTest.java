package net.draviria.justifylasers.gel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The local player's own movement on orange gel, moved by its keys. */
class GelSpeedClientTest {
	/** How far the local player gets holding forward (south) for 20 ticks from the cell, and that the server follows. */
	private static double walk(BlockPos start) {
		ClientTestWorld.stand(start, 0.0F);
		ClientTestWorld.tick(3);
		LocalPlayer player = ClientTestWorld.client().player;
		double from = player.getZ();
		ClientTestWorld.press(GLFW.GLFW_KEY_W);
		try {
			ClientTestWorld.tick(20);
		} finally {
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
		}
		double distance = player.getZ() - from;
		ClientTestWorld.tick(15);
		// The player has come to rest, and the server took each move the client reported.
		assertEquals(player.getZ(), ClientTestWorld.host().getZ(), 1.0E-6);
		return distance;
	}

	@Test
	void holdingForwardOnOrangeGelIsFasterThanOnStone() {
		BlockPos origin = ClientTestWorld.area();
		ClientTestWorld.stand(origin.offset(12, 0, 2), 0.0F);
		for (int z = 2; z < 30; z++) {
			GelNetwork.splash(ClientTestWorld.level(), GelKind.PROPULSION, new Vec3(origin.getX() + 12.5, origin.getY(), origin.getZ() + z + 0.5),
					new Vec3(0, 1, 0), 1.0F, true);
		}
		ClientTestWorld.tick(5);
		try {
			double stone = walk(origin.offset(4, 0, 2));
			double gel = walk(origin.offset(12, 0, 2));
			assertTrue(stone > 2.0, "walked " + stone);
			assertTrue(gel > 1.5 * stone, "on gel " + gel + ", on stone " + stone);
		} finally {
			GelNetwork.wash(ClientTestWorld.level(), new AABB(origin.offset(0, -1, 0).getCenter(), origin.offset(31, 2, 31).getCenter()));
			ClientTestWorld.tick(5);
		}
	}
}
