/*
 * Tests indicator-light links on the server. Each test builds a fresh Line in its own area: a
 * floor button, an endpoint behind it and a second one eight cells to the side. The tests check
 * the link and route the placements make, that pressing the button lights the far end, that dust
 * beside that end takes power without latching the line, that a sneaking empty-hand use or
 * breaking an endpoint cuts the link, and that a block set on the route moves it.
 */
package net.draviria.justifylasers.antline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AntlineTest {
	/** A floor button, an endpoint just behind it and one 8 blocks away, placed in that order by one player. */
	private record Line(ServerPlayer builder, FloorButtonBlockEntity button, AntlineBlockEntity from, AntlineBlockEntity to, Direction across) {
		/**
		 * The player is snapped 0.6 above the button's centre to stand on it; the press shows only
		 * after the caller ticks.
		 */
		void press(ServerPlayer player) {
			Vec3 top = button.center();
			player.snapTo(top.x, top.y + 0.6, top.z, 0.0F, 0.0F);
		}
	}

	private static void place(ServerPlayer player, String id, BlockPos on) {
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, id)), on, Direction.UP);
	}

	private static Line line() {
		BlockPos o = TestWorld.area();
		ServerPlayer builder = TestWorld.player(o.offset(20, 0, 20));
		place(builder, "justify_portal_gun:floor_button", o.offset(4, -1, 4));
		FloorButtonBlockEntity button = (FloorButtonBlockEntity) TestWorld.level().getBlockEntity(o.offset(4, 0, 4));
		// across is a quarter turn counter-clockwise from the button's facing, so the line runs
		// sideways from the button.
		Direction across = button.facing().getCounterClockWise();
		// The source endpoint takes the cell behind the button, opposite its facing; each endpoint
		// is placed on the floor block below its cell, so it occupies that cell.
		BlockPos source = o.offset(4, 0, 4).relative(button.facing().getOpposite());
		BlockPos target = source.relative(across, 8);
		place(builder, "justify_portal_gun:indicator_lights", source.below());
		// The second placement by the same builder links to the first, which becomes the source
		// with the partner and route the first test checks.
		place(builder, "justify_portal_gun:indicator_lights", target.below());
		return new Line(builder, button, (AntlineBlockEntity) TestWorld.level().getBlockEntity(source),
				(AntlineBlockEntity) TestWorld.level().getBlockEntity(target), across);
	}

	@Test
	void usingIndicatorLightsOnTwoEndpointsLinksThemAndAPressedButtonLightsTheOtherEnd() {
		Line line = line();
		assertEquals(line.to().getBlockPos(), line.from().partner());
		assertTrue(line.from().source());
		assertEquals(line.from().face(), line.from().route().get(0));
		assertEquals(line.to().face(), line.from().route().get(line.from().route().size() - 1));
		// Ticking before any press shows the link alone does not power the far end.
		TestWorld.tick(2);
		assertFalse(line.to().active());

		// A new player is made at the source cell and then moved onto the button.
		line.press(TestWorld.player(line.from().getBlockPos()));
		TestWorld.tick(4);
		assertTrue(line.button().pressed());
		assertTrue(line.from().active() && line.to().active());
		// Full strength 15 reaches the cell above the far endpoint.
		assertEquals(15, TestWorld.level().getBestNeighborSignal(line.to().getBlockPos().above()));
	}

	@Test
	void dustNextToAnActiveEndpointCarriesPowerWithoutHoldingTheLineOn() {
		Line line = line();
		// The dust lies one cell beyond the far end, further along the line's direction.
		BlockPos dust = line.to().getBlockPos().relative(line.across());
		TestWorld.level().setBlock(dust, Blocks.REDSTONE_WIRE.defaultBlockState(), 3);
		ServerPlayer presser = TestWorld.player(line.from().getBlockPos());
		line.press(presser);
		TestWorld.tick(4);
		assertEquals(15, TestWorld.level().getBlockState(dust).getValue(RedStoneWireBlock.POWER));

		// Without AntlineWirePowerMixin the lit dust would feed the endpoint back and latch the line.
		presser.snapTo(dust.getX() + 8.5, dust.getY(), dust.getZ() + 8.5, 0.0F, 0.0F);
		// The presser was moved 8 blocks in x and z from the dust, off the button; ten ticks later
		// the button, the far end and the dust must all be off.
		TestWorld.tick(10);
		assertFalse(line.button().pressed());
		assertFalse(line.to().active());
		assertEquals(0, TestWorld.level().getBlockState(dust).getValue(RedStoneWireBlock.POWER));
	}

	@Test
	void sneakUseOrBreakingAnEndpointCutsTheLink() {
		Line line = line();
		line.builder().setShiftKeyDown(true);
		// Shift held with an empty hand, used on the far endpoint, clears the connections on both
		// ends.
		TestWorld.use(line.builder(), ItemStack.EMPTY, line.to().getBlockPos(), Direction.UP);
		assertTrue(line.from().connections().isEmpty() && line.to().connections().isEmpty());

		Line other = line();
		// Breaking the far end with no drops must clear the other end's partner.
		TestWorld.level().destroyBlock(other.to().getBlockPos(), false);
		assertNull(other.from().partner());
	}

	@Test
	void aBlockPlacedOnTheRouteMovesTheRouteOffIt() {
		Line line = line();
		TestWorld.tick(1);
		// The middle face of the route lies away from both endpoints; stone in its cell blocks it.
		AntlineRoute.Face middle = line.from().route().get(line.from().route().size() / 2);
		TestWorld.level().setBlock(middle.cell(), Blocks.STONE.defaultBlockState(), 3);
		// Three ticks later the route must have been rebuilt: the blocked face gone and every
		// remaining face exposed as AntlineNetwork judges it.
		TestWorld.tick(3);
		assertFalse(line.from().route().contains(middle));
		assertTrue(line.from().route().stream().allMatch(face -> AntlineNetwork.exposed(TestWorld.level(), face)));
	}
}
