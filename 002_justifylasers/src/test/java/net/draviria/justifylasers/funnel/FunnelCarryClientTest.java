package net.draviria.justifylasers.funnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The local player standing in a funnel beam is carried along it on the client and the server. */
class FunnelCarryClientTest {
	@Test
	void aPlayerStandingInAFunnelBeamIsCarriedAlongIt() {
		BlockPos origin = ClientTestWorld.area();
		BlockPos wall = origin.offset(8, 1, 4);
		for (int y = 0; y < 4; y++) ClientTestWorld.level().setBlock(origin.offset(8, y, 4), Blocks.STONE.defaultBlockState(), 3);
		ClientTestWorld.use(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:excursion_funnel"))),
				wall, Direction.SOUTH);
		ClientTestWorld.stand(wall.offset(0, -1, 3), 90.0F);
		LocalPlayer player = ClientTestWorld.client().player;
		try {
			ClientTestWorld.tick(3);
			double from = player.getZ();
			ClientTestWorld.tick(20);
			// Along the beam (south), on the client and, from its reported moves, on the server.
			assertTrue(player.getZ() - from > 2.0, "from " + from + " to " + player.getZ());
			assertTrue(ClientTestWorld.host().getZ() - from > 2.0, "server from " + from + " to " + ClientTestWorld.host().getZ());
			assertEquals(wall.getX() + 0.5, player.getX(), 0.5);
		} finally {
			ClientTestWorld.level().setBlock(wall.offset(0, 0, 1), Blocks.AIR.defaultBlockState(), 3);
			ClientTestWorld.tick(1);
		}
	}
}
