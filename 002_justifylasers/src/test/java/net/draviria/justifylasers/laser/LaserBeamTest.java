/*
 * Builds small beam setups from blocks placed straight into the level and checks which receivers
 * end up lit after a few ticks. The setups cover an emitter facing a receiver, a block put in the
 * beam's path, a receiver whose back faces the beam, a relay, a reflection cube turning the beam
 * sideways, and a turret set burning. The helpers place emitters and receivers with a facing and
 * read a receiver's LIT state.
 */
package net.draviria.justifylasers.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.LaserEmitterBlock;
import net.draviria.justifylasers.block.LaserReceiverBlock;
import net.draviria.justifylasers.entity.ReflectionCubeEntity;
import net.draviria.justifylasers.entity.TurretEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** Beams from placed emitters to receivers, traced by LaserBeamNetwork's world-tick hook. */
class LaserBeamTest {
	private static void emitter(BlockPos pos, Direction facing) {
		// Flag 3 updates neighbouring blocks and sends the change to clients.
		TestWorld.level().setBlock(pos, TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:laser_emitter")
				.defaultBlockState().setValue(LaserEmitterBlock.FACING, facing), 3);
	}

	private static void receiver(BlockPos pos, Direction facing) {
		TestWorld.level().setBlock(pos, TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:laser_receiver")
				.defaultBlockState().setValue(LaserReceiverBlock.FACING, facing), 3);
	}

	private static boolean lit(BlockPos pos) {
		// getValue throws if the block at pos has no LIT property, so this works only on receivers
		// and relays.
		return TestWorld.level().getBlockState(pos).getValue(LaserReceiverBlock.LIT);
	}

	@Test
	void emitterLightsTheReceiverItFaces() {
		BlockPos at = TestWorld.area().offset(4, 0, 4);
		BlockPos target = at.relative(Direction.EAST, 3);
		emitter(at, Direction.EAST);
		receiver(target, Direction.WEST);
		// Two ticks are enough for the hook to trace the beam and light the receiver.
		TestWorld.tick(2);
		assertTrue(lit(target));
		// The emitter is placed without a colour, and the beam it sends arrives as RED.
		assertEquals(LaserColor.RED, TestWorld.level().getBlockState(target).getValue(LaserReceiverBlock.COLOR));
		// A lit receiver powers its neighbours; the block to the south of it sees the signal.
		assertTrue(TestWorld.level().hasNeighborSignal(target.relative(Direction.SOUTH)));
	}

	@Test
	void blockPlacedBetweenPutsTheReceiverOut() {
		BlockPos at = TestWorld.area().offset(4, 0, 4);
		BlockPos target = at.relative(Direction.EAST, 3);
		emitter(at, Direction.EAST);
		receiver(target, Direction.WEST);
		TestWorld.tick(2);
		assertTrue(lit(target));
		// The stone goes two blocks east of the emitter, between it and the receiver three blocks
		// east.
		TestWorld.level().setBlock(at.relative(Direction.EAST, 2), Blocks.STONE.defaultBlockState(), 3);
		TestWorld.tick(6);
		// After six ticks the receiver must be dark and its redstone output gone.
		assertFalse(lit(target));
		assertFalse(TestWorld.level().hasNeighborSignal(target.relative(Direction.SOUTH)));
	}

	@Test
	void onlyAReceiverFrontTakesTheBeamAndARelayPassesItOn() {
		BlockPos at = TestWorld.area().offset(4, 0, 4);
		emitter(at, Direction.EAST);
		// This receiver faces EAST, with its back to the emitter, so it must stay dark.
		receiver(at.relative(Direction.EAST, 3), Direction.EAST);
		// A second row one block south: an emitter, a relay two blocks east of it and a receiver
		// four blocks east.
		BlockPos relayed = at.relative(Direction.SOUTH), relay = relayed.relative(Direction.EAST, 2), target = relayed.relative(Direction.EAST, 4);
		emitter(relayed, Direction.EAST);
		TestWorld.level().setBlock(relay, TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:laser_relay")
				.defaultBlockState().setValue(LaserReceiverBlock.FACING, Direction.WEST), 3);
		receiver(target, Direction.WEST);
		TestWorld.tick(2);
		assertFalse(lit(at.relative(Direction.EAST, 3)));
		assertTrue(lit(relay));
		assertTrue(lit(target));
	}

	@Test
	void reflectionCubeSendsTheBeamSidewaysIntoAReceiver() {
		PhysicsPlatform.assume();
		BlockPos at = TestWorld.area().offset(4, 0, 4);
		BlockPos cubeCell = at.relative(Direction.EAST, 3);
		BlockPos target = cubeCell.relative(Direction.SOUTH, 3);
		emitter(at, Direction.EAST);
		receiver(target, Direction.NORTH);
		var player = TestWorld.player(at.relative(Direction.NORTH, 3));
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:reflection_cube")),
				cubeCell.below(), Direction.UP);
		ReflectionCubeEntity cube = TestWorld.level().getEntitiesOfClass(ReflectionCubeEntity.class, new AABB(cubeCell)).getFirst();
		try {
			// Laid on its side, so its lens faces south.
			cube.orient(0.0F, 90.0F);
			TestWorld.tick(10);
			assertTrue(cube.onGround());
			assertTrue(lit(target));
			// The cube itself reports that the beam reaches it.
			assertTrue(cube.isLit());
		} finally {
			cube.discard();
		}
	}

	@Test
	void aBeamStoppedByATurretSetsItBurning() {
		PhysicsPlatform.assume();
		BlockPos at = TestWorld.area().offset(4, 0, 4);
		BlockPos cell = at.relative(Direction.EAST, 3);
		emitter(at, Direction.EAST);
		var player = TestWorld.player(at.relative(Direction.NORTH, 3));
		// The turret goes into the beam's path three blocks east of the emitter.
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:turret")), cell.below(), Direction.UP);
		TurretEntity turret = TestWorld.level().getEntitiesOfClass(TurretEntity.class, new AABB(cell)).getFirst();
		try {
			TestWorld.tick(2);
			// After two ticks the beam has hit the turret, set it burning and disabled it.
			assertTrue(turret.laserBurnTicks() > 0);
			assertEquals(TurretEntity.Mode.DISABLED, turret.mode());
			// The burn runs out after 60 ticks and the turret explodes.
			TestWorld.tick(60);
			assertTrue(turret.isRemoved());
		} finally {
			turret.discard();
		}
	}
}
