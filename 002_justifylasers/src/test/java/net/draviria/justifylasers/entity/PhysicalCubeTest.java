package net.draviria.justifylasers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The host's interaction and attack on an entity: interact(player, hand), and hurtServer with a player-attack source. */
class PhysicalCubeTest {
	private static final String CUBE = "justify_portal_gun:companion_cube";

	private static CompanionCubeEntity place(ServerPlayer player, BlockPos floor) {
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, CUBE)), floor, Direction.UP);
		return TestWorld.level().getEntitiesOfClass(CompanionCubeEntity.class, new AABB(floor.above())).get(0);
	}

	private static boolean punch(ServerPlayer player, CompanionCubeEntity cube) {
		return cube.hurtServer(TestWorld.level(), TestWorld.level().damageSources().playerAttack(player), 1.0F);
	}

	@Test
	void aPlayerPicksUpReleasesKicksAndSneakPunchesACubeIntoItsItem() {
		PhysicsPlatform.assume();
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -2));
		CompanionCubeEntity cube = place(player, floor);
		try {
			cube.interact(player, InteractionHand.MAIN_HAND);
			assertSame(player, cube.holder());
			// Held, it is carried 1.8 ahead of the holder's eyes and 0.15 below them.
			TestWorld.tick(5);
			assertEquals(player.getEyeY() - 0.15, cube.getBoundingBox().getCenter().y, 0.01);
			assertEquals(player.getZ() + 1.8, cube.getBoundingBox().getCenter().z, 0.01);
			cube.interact(player, InteractionHand.MAIN_HAND);
			assertFalse(cube.isHeld());
			// Let go, it falls back onto the floor.
			TestWorld.tick(10);
			assertTrue(cube.onGround());
			assertEquals(floor.getY() + 1, cube.getY(), 0.01);

			// Facing south, a walking kick sends the cube 0.38 south and lifts it by 0.16.
			assertTrue(punch(player, cube));
			assertEquals(0.38, cube.getDeltaMovement().z, 1e-6);
			assertEquals(0.16, cube.getDeltaMovement().y, 1e-6);
			double kickedAt = cube.getZ();
			TestWorld.tick(2);
			assertFalse(cube.onGround());
			TestWorld.tick(3);
			assertTrue(cube.onGround());
			assertTrue(cube.getZ() > kickedAt + 1.5);

			player.setShiftKeyDown(true);
			assertTrue(punch(player, cube));
			assertTrue(cube.isRemoved());
			assertTrue(player.getInventory().contains(new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, CUBE))));
		} finally {
			cube.discard();
		}
	}

	@Test
	void aHeldCubeIsOnlyTheHoldersAndFarPunchesMiss() {
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		ServerPlayer holder = TestWorld.player(floor.above().offset(0, 0, -2));
		ServerPlayer other = TestWorld.player(floor.above().offset(2, 0, 0));
		CompanionCubeEntity cube = place(holder, floor);
		try {
			cube.interact(holder, InteractionHand.MAIN_HAND);
			cube.interact(other, InteractionHand.MAIN_HAND);
			assertSame(holder, cube.holder());
			assertFalse(punch(other, cube));
			assertSame(holder, cube.holder());

			cube.interact(holder, InteractionHand.MAIN_HAND);
			other.snapTo(floor.getX() + 7.5, floor.getY() + 1, floor.getZ() + 0.5, 90, 0);
			assertFalse(punch(other, cube));
			assertNull(cube.holder());
			assertEquals(0, cube.getDeltaMovement().lengthSqr(), 1e-12);
		} finally {
			cube.discard();
		}
	}

	@Test
	void aCubeAtRestFallsWhenTheBlockUnderItIsBroken() {
		PhysicsPlatform.assume();
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		BlockPos pillar = floor.above();
		TestWorld.level().setBlock(pillar, Blocks.STONE.defaultBlockState(), 3);
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -2));
		CompanionCubeEntity cube = place(player, pillar);
		try {
			// Long enough for the body to fall asleep on the pillar.
			TestWorld.tick(20);
			assertEquals(pillar.getY() + 1, cube.getY(), 0.01);
			assertTrue(player.gameMode.destroyBlock(pillar));
			TestWorld.tick(10);
			assertTrue(cube.onGround());
			assertEquals(floor.getY() + 1, cube.getY(), 0.01);
		} finally {
			cube.discard();
		}
	}
}
