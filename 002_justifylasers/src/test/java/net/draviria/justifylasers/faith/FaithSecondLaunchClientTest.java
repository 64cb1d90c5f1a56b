package net.draviria.justifylasers.faith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.network.FaithLaunchPacket;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * A player launched by a faith plate walks back onto it after landing and is launched again: his server player's
 * motion, set to the first step of the first flight, has decayed since (his client moves him).
 */
class FaithSecondLaunchClientTest {
	@Test
	void aPlayerWhoWalksBackOntoTheFaithPlateIsLaunchedAgain() {
		BlockPos origin = ClientTestWorld.area();
		BlockPos plateAt = origin.offset(8, 0, 8);
		// Placed by the player facing south, the plate aims south.
		ClientTestWorld.stand(plateAt.offset(0, 0, -3), 0.0F);
		ClientTestWorld.tick(3);
		ClientTestWorld.use(ClientTestWorld.item("faith_plate"), plateAt.below(), Direction.UP);
		FaithPlateBlockEntity plate = (FaithPlateBlockEntity) ClientTestWorld.level().getBlockEntity(plateAt);
		LocalPlayer player = ClientTestWorld.client().player;
		Consumer<FaithLaunchPacket> receiver = FaithLaunchPacket.receiver;
		int[] launches = {0};
		FaithLaunchPacket.receiver = p -> {
			launches[0]++;
			receiver.accept(p);
		};
		try {
			// A plate launches nothing until 45 ticks after it switched on; then the player jumps onto it.
			ClientTestWorld.tick(46);
			ClientTestWorld.press(GLFW.GLFW_KEY_W);
			ClientTestWorld.press(GLFW.GLFW_KEY_SPACE);
			for (int i = 0; i < 40 && launches[0] == 0; i++) ClientTestWorld.tick(1);
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
			ClientTestWorld.release(GLFW.GLFW_KEY_SPACE);
			assertEquals(1, launches[0]);
			ClientTestWorld.tick(plate.settings().flightTicks() + 20);
			assertTrue(player.onGround());
			assertEquals(0.0, player.position().subtract(plate.target()).horizontalDistance(), 0.1);
			// Still facing south, he walks backwards (north) and jumps back onto the plate, and stays there.
			ClientTestWorld.press(GLFW.GLFW_KEY_S);
			ClientTestWorld.press(GLFW.GLFW_KEY_SPACE);
			for (int i = 0; i < 100 && !(player.onGround() && player.getY() == plateAt.getY() + 1); i++) ClientTestWorld.tick(1);
			ClientTestWorld.release(GLFW.GLFW_KEY_S);
			ClientTestWorld.release(GLFW.GLFW_KEY_SPACE);
			assertTrue(player.onGround() && player.getY() == plateAt.getY() + 1, "on the plate: " + player.position());
			for (int i = 0; i < 200 && launches[0] == 1; i++) ClientTestWorld.tick(1);
			assertEquals(2, launches[0]);
			ClientTestWorld.tick(plate.settings().flightTicks() + 20);
			assertEquals(0.0, player.position().subtract(plate.target()).horizontalDistance(), 0.1);
		} finally {
			FaithLaunchPacket.receiver = receiver;
			ClientTestWorld.level().setBlock(plateAt, Blocks.AIR.defaultBlockState(), 3);
		}
	}
}
