/*
 * Calls a companion cube's interact and hurtServer directly on the server to check holding,
 * release, kicks and sneak punches. It also checks that a held cube belongs only to its holder and
 * that a punch from far away does nothing. Three cases need the physics platform. A held cube
 * rests on the floor when let go, and a resting cube falls when the block under it is broken. A
 * cube dropped through a floor portal comes out of a ceiling portal and rests on a piston lift's
 * deck instead of passing through it.
 */
package net.draviria.justifylasers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The host's interaction and attack on an entity: interact(player, hand), and hurtServer with a player-attack source. */
class PhysicalCubeTest {
	private static final String CUBE = "justify_portal_gun:companion_cube";

	private static CompanionCubeEntity place(ServerPlayer player, BlockPos floor) {
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, CUBE)), floor, Direction.UP);
		return TestWorld.level().getEntitiesOfClass(CompanionCubeEntity.class, new AABB(floor.above())).get(0);
	}

	private static boolean punch(ServerPlayer player, CompanionCubeEntity cube) {
		// Returns hurtServer's result, which the tests read as whether the punch took effect.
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
			// Resting means its feet are at the floor block's top, floor y + 1.
			assertEquals(floor.getY() + 1, cube.getY(), 0.01);

			// Facing south, a walking kick sends the cube 0.38 south and lifts it by 0.16.
			assertTrue(punch(player, cube));
			assertEquals(0.38, cube.getDeltaMovement().z, 1e-6);
			assertEquals(0.16, cube.getDeltaMovement().y, 1e-6);
			double kickedAt = cube.getZ();
			TestWorld.tick(2);
			// Two ticks after the kick the cube is airborne from the 0.16 lift; three more ticks
			// and it has landed more than 1.5 blocks south of where it was kicked.
			assertFalse(cube.onGround());
			TestWorld.tick(3);
			assertTrue(cube.onGround());
			assertTrue(cube.getZ() > kickedAt + 1.5);

			player.setShiftKeyDown(true);
			// With sneaking set, the same punch removes the cube and puts its item in the player's
			// inventory.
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
			// Another player's interact is ignored while the cube is held, and that player's punch
			// returns false without taking the cube.
			cube.interact(other, InteractionHand.MAIN_HAND);
			assertSame(holder, cube.holder());
			assertFalse(punch(other, cube));
			assertSame(holder, cube.holder());

			cube.interact(holder, InteractionHand.MAIN_HAND);
			// After the holder lets go, the other player is moved seven cells east and turned west
			// by yaw 90. The punch from there misses, so the cube stays unheld and motionless.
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
			// destroyBlock must succeed, and then the cube must fall one block onto the floor
			// within 10 ticks.
			assertTrue(player.gameMode.destroyBlock(pillar));
			TestWorld.tick(10);
			assertTrue(cube.onGround());
			assertEquals(floor.getY() + 1, cube.getY(), 0.01);
		} finally {
			cube.discard();
		}
	}

	@Test
	void aCubeFallingThroughAPortalLandsOnThePanelUnderItsExit() {
		PhysicsPlatform.assume();
		BlockPos entry = TestWorld.area().offset(8, 0, 8);
		BlockPos exit = TestWorld.area().offset(8, 0, 8);
		ServerPlayer player = TestWorld.player(entry.offset(0, 0, -4));
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:piston_lift")), exit.below(), Direction.UP);
		// The lift's deck bounds come from its mover block entity's pose, and the panel point is
		// the centre of the deck.
		AABB deck = ((MoverBlockEntity) TestWorld.level().getBlockEntity(exit)).pose().bounds();
		Vec3 panel = deck.getCenter();
		// A 5 by 5 stone layer two blocks above the lift's cell holds the ceiling portal.
		for (int x = -2; x <= 2; x++)
			for (int z = -2; z <= 2; z++)
				TestWorld.level().setBlock(BlockPos.containing(panel.x + x, exit.getY() + 2, panel.z + z), Blocks.STONE.defaultBlockState(), 3);
		// A floor portal, and its other end in the ceiling 2 blocks above the lift.
		PortalNetwork.put(TestWorld.level(), new PortalPair(UUID.randomUUID(),
				new PortalFrame(new Vec3(entry.getX() + 0.5, entry.getY() + PortalFrame.SURFACE_OFFSET, entry.getZ() + 1), Direction.UP, Direction.NORTH),
				new PortalFrame(new Vec3(panel.x, exit.getY() + 2 - PortalFrame.SURFACE_OFFSET, panel.z), Direction.DOWN, Direction.NORTH)));
		// The cube is placed three cells east of the entry, then moved six blocks above the floor
		// portal with a downward speed of 2 per tick.
		CompanionCubeEntity cube = place(player, entry.offset(3, -1, 0));
		try {
			cube.snapTo(entry.getX() + 0.5, entry.getY() + 6, entry.getZ() + 1, 0, 0);
			cube.setDeltaMovement(0, -2, 0);
			TestWorld.tick(10);
			// Matching the panel's x shows that the cube came out through the portal pair.
			assertEquals(panel.x, cube.getX(), 0.01);
			// It rests on the lift's panel rather than falling through it.
			assertTrue(cube.onGround());
			assertEquals(deck.maxY, cube.getY(), 0.01);
		} finally {
			cube.discard();
		}
	}
}
