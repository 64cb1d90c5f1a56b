package net.draviria.justifylasers.funnel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientPlay;
import net.draviria.justifylasers.client.ClientSettings;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class FunnelCarryClientTest {
	@Test
	void aPlayerStandingInAFunnelBeamIsCarriedAlongIt() {
		BlockPos origin = ClientPlay.area();
		BlockPos wall = origin.offset(8, 1, 4);
		for (int y = 0; y < 4; y++) ClientPlay.level().setBlock(origin.offset(8, y, 4), Blocks.STONE.defaultBlockState(), 3);
		ClientPlay.use(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justify_portal_gun:excursion_funnel"))),
				wall, Direction.SOUTH);
		ClientPlay.mirror(origin, 6);
		ClientPlay.stand(wall.offset(0, -1, 3), 90.0F);
		LocalPlayer player = ClientPlay.client().player;
		// Until the effect definitions ship (issue 20), the funnel's beam is drawn by its simple mesh.
		ClientSettings.FunnelRender render = ClientSettings.get().funnelRender;
		ClientSettings.get().funnelRender = ClientSettings.FunnelRender.SIMPLE;
		try {
			ClientPlay.tick(3);
			double from = player.getZ();
			ClientPlay.tick(20);
			// Along the beam (south), on the client and, from its reported moves, on the server.
			assertTrue(player.getZ() - from > 2.0, "from " + from + " to " + player.getZ());
			assertTrue(ClientPlay.host().getZ() - from > 2.0, "server from " + from + " to " + ClientPlay.host().getZ());
			assertEquals(wall.getX() + 0.5, player.getX(), 0.5);
		} finally {
			ClientSettings.get().funnelRender = render;
			ClientPlay.level().setBlock(wall.offset(0, 0, 1), Blocks.AIR.defaultBlockState(), 3);
			ClientPlay.mirror(origin, 6);
			ClientPlay.tick(1);
		}
	}
}
