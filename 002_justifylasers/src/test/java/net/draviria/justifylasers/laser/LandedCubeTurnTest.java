package net.draviria.justifylasers.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.LaserEmitterBlock;
import net.draviria.justifylasers.block.LaserReceiverBlock;
import net.draviria.justifylasers.entity.ReflectionCubeEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/**
 * A reflection cube dropped into a beam comes to rest on the floor through the physics of the world's ticks; a
 * sneaking right click on it then turns it, and the beam leaves by its new output side.
 */
class LandedCubeTurnTest {
	private static void receiver(BlockPos pos, Direction facing) {
		TestWorld.level().setBlock(pos, TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:laser_receiver")
				.defaultBlockState().setValue(LaserReceiverBlock.FACING, facing), 3);
	}

	private static boolean lit(BlockPos pos) {
		return TestWorld.level().getBlockState(pos).getValue(LaserReceiverBlock.LIT);
	}

	@Test
	void aSneakingClickTurnsALandedReflectionCubeAndItsBeamMovesToTheReceiverOnItsNewOutputSide() {
		PhysicsPlatform.assume();
		BlockPos at = TestWorld.area().offset(4, 0, 4);
		BlockPos cubeCell = at.relative(Direction.EAST, 3);
		BlockPos south = cubeCell.relative(Direction.SOUTH, 3), above = cubeCell.above(3);
		TestWorld.level().setBlock(at, TestWorld.registered(BuiltInRegistries.BLOCK, "justify_portal_gun:laser_emitter")
				.defaultBlockState().setValue(LaserEmitterBlock.FACING, Direction.EAST), 3);
		receiver(south, Direction.NORTH);
		receiver(above, Direction.DOWN);
		// The cube is put on a block in the beam's way, laid on its side (its lens south), and the block goes.
		TestWorld.level().setBlock(cubeCell, Blocks.STONE.defaultBlockState(), 3);
		var player = TestWorld.player(cubeCell.relative(Direction.NORTH, 2));
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:reflection_cube")),
				cubeCell, Direction.UP);
		ReflectionCubeEntity cube = TestWorld.level().getEntitiesOfClass(ReflectionCubeEntity.class, new AABB(cubeCell.above())).getFirst();
		try {
			cube.orient(0.0F, 90.0F);
			TestWorld.level().setBlock(cubeCell, Blocks.AIR.defaultBlockState(), 3);
			TestWorld.tick(30);
			assertTrue(cube.onGround());
			assertEquals(cubeCell.getY(), cube.getY(), 0.01);
			assertTrue(lit(south));
			assertFalse(lit(above));
			// A sneaking right click: the interact packet. The cube turns a quarter (yaw 0 to 90) and stands up, lens up.
			player.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(cube, true, InteractionHand.MAIN_HAND));
			assertEquals(90.0F, cube.getYRot(), 1.0E-3F);
			assertEquals(0.0F, cube.getXRot(), 1.0E-3F);
			TestWorld.tick(2);
			assertTrue(lit(above));
			assertFalse(lit(south));
		} finally {
			cube.discard();
		}
	}
}
