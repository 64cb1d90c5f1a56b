package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The local player walks into a portal by its keys. */
class PortalWalkClientTest {
	@Test
	void walkingIntoAPortalBringsThePlayerOutOfTheLinkedOne() {
		BlockPos o = ClientTestWorld.area().offset(8, 0, 8);
		// Blue on the north face of a wall 5 blocks south of o, orange on the east face of a wall to the side.
		for (int i = -2; i <= 2; i++) {
			for (int y = 0; y < 4; y++) {
				ClientTestWorld.level().setBlock(o.offset(i, y, 5), Blocks.STONE.defaultBlockState(), 3);
				ClientTestWorld.level().setBlock(o.offset(10, y, 10 + i), Blocks.STONE.defaultBlockState(), 3);
			}
		}
		PortalPair pair = new PortalPair(UUID.randomUUID(),
				new PortalFrame(new Vec3(o.getX() + 0.5, o.getY() + 1, o.getZ() + 5 - PortalFrame.SURFACE_OFFSET), Direction.NORTH, Direction.UP),
				new PortalFrame(new Vec3(o.getX() + 11 + PortalFrame.SURFACE_OFFSET, o.getY() + 1, o.getZ() + 10.5), Direction.EAST, Direction.UP));
		ClientTestWorld.stand(o, 0.0F);
		PortalNetwork.put(ClientTestWorld.level(), pair);
		LocalPlayer player = ClientTestWorld.client().player;
		try {
			ClientTestWorld.tick(3);
			ClientTestWorld.press(GLFW.GLFW_KEY_W);
			for (int i = 0; i < 40 && player.getX() < pair.orange().center().x; i++) ClientTestWorld.tick(1);
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
			// Out of the east-facing orange portal, turned to face east.
			assertTrue(player.getX() > pair.orange().center().x, "client at " + player.position());
			assertEquals(pair.orange().center().z, player.getZ(), 0.1);
			assertEquals(-90.0F, player.getYRot(), 1.0E-3);
			ClientTestWorld.tick(10);
			assertEquals(player.position(), ClientTestWorld.host().position());
		} finally {
			PortalNetwork.clearChannel(ClientTestWorld.level(), pair.channel());
			ClientTestWorld.tick(1);
		}
	}
}
