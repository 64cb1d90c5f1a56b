package net.draviria.justifylasers.gel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientPlay;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Until the effect definitions ship (issue 20) the gel paint can't be drawn, so these ticks draw no frame. */
class GelSpeedClientTest {
	/** How far the local player gets holding forward (south) for 20 ticks from the cell, and that the server follows. */
	private static double walk(BlockPos start) {
		ClientPlay.stand(start, 0.0F);
		ClientPlay.tickUnseen(3);
		LocalPlayer player = ClientPlay.client().player;
		double from = player.getZ();
		ClientPlay.press(GLFW.GLFW_KEY_W);
		try {
			ClientPlay.tickUnseen(20);
		} finally {
			ClientPlay.release(GLFW.GLFW_KEY_W);
		}
		double distance = player.getZ() - from;
		ClientPlay.tickUnseen(15);
		// The player has come to rest, and the server took each move the client reported.
		assertEquals(player.getZ(), ClientPlay.host().getZ(), 1.0E-6);
		return distance;
	}

	@Test
	void holdingForwardOnOrangeGelIsFasterThanOnStone() {
		BlockPos origin = ClientPlay.area();
		ClientPlay.stand(origin.offset(12, 0, 2), 0.0F);
		for (int z = 2; z < 30; z++) {
			GelNetwork.splash(ClientPlay.level(), GelKind.PROPULSION, new Vec3(origin.getX() + 12.5, origin.getY(), origin.getZ() + z + 0.5),
					new Vec3(0, 1, 0), 1.0F, true);
		}
		ClientPlay.mirror(origin, 2);
		try {
			double stone = walk(origin.offset(4, 0, 2));
			double gel = walk(origin.offset(12, 0, 2));
			assertTrue(stone > 2.0, "walked " + stone);
			assertTrue(gel > 1.5 * stone, "on gel " + gel + ", on stone " + stone);
		} finally {
			GelNetwork.wash(ClientPlay.level(), new AABB(origin.offset(0, -1, 0).getCenter(), origin.offset(31, 2, 31).getCenter()));
			ClientPlay.tickUnseen(5);
		}
	}
}
