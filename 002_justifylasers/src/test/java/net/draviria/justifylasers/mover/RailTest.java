/*
 * Tests rail emitters in two ways: automatic pairing, where an emitter takes as partner one facing
 * back at it and not closer than 5 blocks, and manual routing with the configurator, where
 * successive clicks on emitters link them as next and previous nodes. The emitter helper places an
 * emitter block with the given facing and returns its block entity.
 */
package net.draviria.justifylasers.mover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.RailEmitterBlock;
import net.draviria.justifylasers.block.entity.RailEmitterBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

class RailTest {
	private static RailEmitterBlockEntity emitter(BlockPos pos, Direction facing) {
		TestWorld.level().setBlock(pos, ModPortals.RAIL_EMITTER.defaultBlockState().setValue(RailEmitterBlock.FACING, facing), 3);
		return (RailEmitterBlockEntity) TestWorld.level().getBlockEntity(pos);
	}

	@Test
	void emitterFindsThePartnerFacingBackWithinRange() {
		BlockPos o = TestWorld.area().offset(2, 0, 2);
		RailEmitterBlockEntity a = emitter(o, Direction.EAST);
		// a and b are 20 blocks apart on one line and face each other, so each names the other as
		// partner.
		RailEmitterBlockEntity b = emitter(o.offset(20, 0, 0), Direction.WEST);
		// Facing the same way, or facing back from closer than 5 blocks, gives no partner.
		RailEmitterBlockEntity c = emitter(o.offset(0, 0, 4), Direction.EAST);
		emitter(o.offset(8, 0, 4), Direction.EAST);
		// e faces an emitter only 3 blocks away, under the 5-block minimum, so it stays unpaired.
		RailEmitterBlockEntity e = emitter(o.offset(0, 0, 8), Direction.EAST);
		emitter(o.offset(3, 0, 8), Direction.WEST);
		// Ten ticks pass before the partner checks so that the emitters have found their partners.
		TestWorld.tick(10);
		assertEquals(b.getBlockPos(), a.partner());
		assertEquals(a.getBlockPos(), b.partner());
		assertNull(c.partner());
		assertNull(e.partner());
	}

	@Test
	void configuratorLinksRailNodesInClickOrder() {
		BlockPos o = TestWorld.area().offset(2, 0, 2);
		RailEmitterBlockEntity a = emitter(o, Direction.EAST);
		// b is offset on all three axes and faces north, so the link below is made between nodes
		// that are neither in line nor facing each other.
		RailEmitterBlockEntity b = emitter(o.offset(6, 3, 2), Direction.NORTH);
		ServerPlayer player = TestWorld.player(o.offset(3, 0, 6));
		player.setGameMode(GameType.CREATIVE);
		ItemStack configurator = new ItemStack(ModPortals.CONFIGURATOR);
		TestWorld.use(player, configurator, a.getBlockPos(), Direction.UP);
		TestWorld.use(player, configurator, b.getBlockPos(), Direction.UP);
		assertTrue(a.routed() && b.routed());
		assertEquals(b.getBlockPos(), a.next());
		assertEquals(a.getBlockPos(), b.previous());
		assertTrue(RailNetwork.routed(TestWorld.level(), a.getBlockPos(), b.getBlockPos()));
		// A node closer than 4 blocks to the selected one is refused.
		RailEmitterBlockEntity near = emitter(b.getBlockPos().offset(2, 0, 0), Direction.EAST);
		TestWorld.use(player, configurator, near.getBlockPos(), Direction.UP);
		assertFalse(near.routed());

		// Sneaking clears the node and detaches it from its neighbour.
		player.setShiftKeyDown(true);
		TestWorld.use(player, configurator, b.getBlockPos(), Direction.UP);
		assertNull(a.next());
		assertNull(b.previous());
	}
}
