package net.draviria.justifylasers.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Holding the client's left mouse button on a block breaks it on the server through the player's digging. */
class BreakBlockClientTest {
	/** A small funnel on the floor, with the host in the cell north of it looking down at its plate. */
	private static BlockPos funnelAhead() {
		BlockPos at = ClientTestWorld.area().offset(8, 0, 8);
		ClientTestWorld.moveHost(at.offset(0, 0, -1));
		ClientTestWorld.use(ClientTestWorld.item("excursion_funnel_small"), at.below(), Direction.UP);
		ClientTestWorld.lookAt(Vec3.atCenterOf(at).add(0, -0.45, 0));
		return at;
	}

	private static boolean funnelAt(BlockPos at) {
		return ClientTestWorld.level().getBlockState(at).getBlock() instanceof FunnelBlock;
	}

	@Test
	void aSurvivalPlayerBreaksAFunnelAfterItsDestroyTimeAndGetsItACreativeOneAtOnce() {
		BlockPos at = funnelAhead();
		try {
			ClientTestWorld.pressMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			// A destroy time of 4 by hand takes 4 * 30 ticks.
			ClientTestWorld.tick(100);
			assertTrue(funnelAt(at));
			ClientTestWorld.tick(25);
			assertFalse(funnelAt(at));
			ClientTestWorld.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			// The drop can be picked up after 10 ticks; the player walks over it.
			ClientTestWorld.tick(10);
			ClientTestWorld.press(GLFW.GLFW_KEY_W);
			ClientTestWorld.tick(10);
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
			assertTrue(ClientTestWorld.host().getInventory().contains(ClientTestWorld.item("excursion_funnel_small")));

			at = funnelAhead();
			ClientTestWorld.host().setGameMode(GameType.CREATIVE);
			ClientTestWorld.tick(1);
			ClientTestWorld.pressMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			ClientTestWorld.tick(2);
			assertFalse(funnelAt(at));
		} finally {
			ClientTestWorld.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
			ClientTestWorld.host().setGameMode(GameType.SURVIVAL);
			ClientTestWorld.host().getInventory().clearContent();
			ClientTestWorld.tick(1);
		}
	}
}
