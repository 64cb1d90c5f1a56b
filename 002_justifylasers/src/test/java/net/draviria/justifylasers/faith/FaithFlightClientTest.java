package net.draviria.justifylasers.faith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Consumer;

import net.draviria.justifylasers.ClientPlay;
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

class FaithFlightClientTest {
	@Test
	void walkingOntoAFaithPlateFliesThePlayerToItsTarget() {
		BlockPos origin = ClientPlay.area();
		BlockPos plateAt = origin.offset(8, 0, 8);
		// Placed by the player facing south, the plate aims south.
		ClientPlay.stand(plateAt.offset(0, 0, -3), 0.0F);
		ClientPlay.use(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:faith_plate"))),
				plateAt.below(), Direction.UP);
		FaithPlateBlockEntity plate = (FaithPlateBlockEntity) ClientPlay.level().getBlockEntity(plateAt);
		ClientPlay.mirror(origin, 4);
		LocalPlayer player = ClientPlay.client().player;
		Consumer<FaithLaunchPacket> receiver = FaithLaunchPacket.receiver;
		int[] launches = {0};
		// Until the local player takes its server player's entity id (issue 18), the launch is readdressed to it.
		FaithLaunchPacket.receiver = p -> {
			launches[0]++;
			receiver.accept(new FaithLaunchPacket(p.dimension(), player.getId(), p.start(), p.target(), p.ticks(), p.highPrecision(), p.invertedArc()));
		};
		try {
			// A plate launches nothing until 45 ticks after it switched on.
			ClientPlay.tick(46);
			// The plate is a block high: the player jumps onto it.
			ClientPlay.press(GLFW.GLFW_KEY_W);
			ClientPlay.press(GLFW.GLFW_KEY_SPACE);
			for (int i = 0; i < 40 && launches[0] == 0; i++) ClientPlay.tick(1);
			ClientPlay.release(GLFW.GLFW_KEY_W);
			ClientPlay.release(GLFW.GLFW_KEY_SPACE);
			assertEquals(1, launches[0]);
			ClientPlay.tick(plate.settings().flightTicks() + 20);
			Vec3 target = plate.target();
			// Landed at the target, on the floor; the server followed the whole flight.
			assertTrue(player.onGround());
			assertEquals(0.0, player.position().subtract(target).horizontalDistance(), 0.1, "client at " + player.position() + ", target " + target);
			assertEquals(player.position(), ClientPlay.host().position());
		} finally {
			FaithLaunchPacket.receiver = receiver;
			ClientPlay.level().setBlock(plateAt, Blocks.AIR.defaultBlockState(), 3);
			ClientPlay.mirror(origin, 4);
		}
	}
}
