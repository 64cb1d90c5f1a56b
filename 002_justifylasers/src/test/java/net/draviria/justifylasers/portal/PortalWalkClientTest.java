package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.draviria.justifylasers.ClientPlay;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Until the effect definitions ship (issue 20) the portals can't be drawn, so these ticks draw no frame. */
class PortalWalkClientTest {
	@Test
	void walkingIntoAPortalBringsThePlayerOutOfTheLinkedOne() {
		BlockPos o = ClientPlay.area().offset(8, 0, 8);
		// Blue on the north face of a wall 5 blocks south of o, orange on the east face of a wall to the side.
		for (int i = -2; i <= 2; i++) {
			for (int y = 0; y < 4; y++) {
				ClientPlay.level().setBlock(o.offset(i, y, 5), Blocks.STONE.defaultBlockState(), 3);
				ClientPlay.level().setBlock(o.offset(10, y, 10 + i), Blocks.STONE.defaultBlockState(), 3);
			}
		}
		PortalPair pair = new PortalPair(UUID.randomUUID(),
				new PortalFrame(new Vec3(o.getX() + 0.5, o.getY() + 1, o.getZ() + 5 - PortalFrame.SURFACE_OFFSET), Direction.NORTH, Direction.UP),
				new PortalFrame(new Vec3(o.getX() + 11 + PortalFrame.SURFACE_OFFSET, o.getY() + 1, o.getZ() + 10.5), Direction.EAST, Direction.UP));
		ClientPlay.mirror(o.offset(-8, 0, -8), 5);
		ClientPlay.stand(o, 0.0F);
		PortalNetwork.put(ClientPlay.level(), pair);
		LocalPlayer player = ClientPlay.client().player;
		try {
			ClientPlay.tickUnseen(3);
			ClientPlay.press(GLFW.GLFW_KEY_W);
			for (int i = 0; i < 40 && player.getX() < pair.orange().center().x; i++) ClientPlay.tickUnseen(1);
			ClientPlay.release(GLFW.GLFW_KEY_W);
			// Out of the east-facing orange portal, turned to face east.
			assertTrue(player.getX() > pair.orange().center().x, "client at " + player.position());
			assertEquals(pair.orange().center().z, player.getZ(), 0.1);
			assertEquals(-90.0F, player.getYRot(), 1.0E-3);
			ClientPlay.tickUnseen(10);
			assertEquals(player.position(), ClientPlay.host().position());
		} finally {
			PortalNetwork.clearChannel(ClientPlay.level(), pair.channel());
			ClientPlay.tickUnseen(1);
		}
	}
}
