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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The local player, moved by its keys, jumps onto a faith plate and follows the launch; the server follows it. Back on
 * the plate after landing, he is launched again.
 */
class FaithFlightClientTest {
	@Test
	void walkingOntoAFaithPlateFliesThePlayerToItsTargetAndWalkingBackLaunchesHimAgain() {
		BlockPos origin = ClientTestWorld.area();
		BlockPos plateAt = origin.offset(8, 0, 8);
		// Placed by the player facing south, the plate aims south.
		ClientTestWorld.stand(plateAt.offset(0, 0, -3), 0.0F);
		ClientTestWorld.tick(3);
		ClientTestWorld.use(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:faith_plate"))),
				plateAt.below(), Direction.UP);
		FaithPlateBlockEntity plate = (FaithPlateBlockEntity) ClientTestWorld.level().getBlockEntity(plateAt);
		LocalPlayer player = ClientTestWorld.client().player;
		Consumer<FaithLaunchPacket> receiver = FaithLaunchPacket.receiver;
		int[] launches = {0};
		FaithLaunchPacket.receiver = p -> {
			launches[0]++;
			receiver.accept(p);
		};
		try {
			// A plate launches nothing until 45 ticks after it switched on.
			ClientTestWorld.tick(46);
			// The plate is a block high: the player jumps onto it.
			ClientTestWorld.press(GLFW.GLFW_KEY_W);
			ClientTestWorld.press(GLFW.GLFW_KEY_SPACE);
			for (int i = 0; i < 40 && launches[0] == 0; i++) ClientTestWorld.tick(1);
			ClientTestWorld.release(GLFW.GLFW_KEY_W);
			ClientTestWorld.release(GLFW.GLFW_KEY_SPACE);
			assertEquals(1, launches[0]);
			ClientTestWorld.tick(plate.settings().flightTicks() + 20);
			Vec3 target = plate.target();
			// Landed at the target, on the floor; the server followed the whole flight.
			assertTrue(player.onGround());
			assertEquals(0.0, player.position().subtract(target).horizontalDistance(), 0.1, "client at " + player.position() + ", target " + target);
			assertEquals(player.position(), ClientTestWorld.host().position());
			// Still facing south, he walks backwards (north) and jumps back onto the plate, and stays there: his server
			// player's motion, set to the first step of the flight, has decayed since (his client moves him).
			ClientTestWorld.press(GLFW.GLFW_KEY_S);
			ClientTestWorld.press(GLFW.GLFW_KEY_SPACE);
			for (int i = 0; i < 100 && !(player.onGround() && player.getY() == plateAt.getY() + 1); i++) ClientTestWorld.tick(1);
			ClientTestWorld.release(GLFW.GLFW_KEY_S);
			ClientTestWorld.release(GLFW.GLFW_KEY_SPACE);
			assertTrue(player.onGround() && player.getY() == plateAt.getY() + 1, "on the plate: " + player.position());
			for (int i = 0; i < 200 && launches[0] == 1; i++) ClientTestWorld.tick(1);
			assertEquals(2, launches[0]);
			ClientTestWorld.tick(plate.settings().flightTicks() + 20);
			assertEquals(0.0, player.position().subtract(target).horizontalDistance(), 0.1);
		} finally {
			FaithLaunchPacket.receiver = receiver;
			ClientTestWorld.level().setBlock(plateAt, Blocks.AIR.defaultBlockState(), 3);
		}
	}
}
