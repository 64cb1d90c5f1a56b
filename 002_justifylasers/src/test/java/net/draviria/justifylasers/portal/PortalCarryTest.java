/*
 * Sends GRAB, THROW and PLACE portal-control packets from a player holding the portal gun and
 * checks what PortalCarry reports as held and where the object ends up. The send helper first aims
 * the player by setting yaw and pitch from the direction to a target point, then hands the packet
 * to the test world; gunner gives the player the gun. An item, a stone block and a companion cube
 * are each carried in turn, with ticks between actions to get past the gun's cooldown.
 */
package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.PhysicsPlatform;
import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.entity.CarriedBlockEntity;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.network.PortalControlPacket.Action;
import net.draviria.justifylasers.network.PortalControlPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Carrying with the portal gun: PortalControlPacket GRAB / THROW / PLACE reaching PortalCarry. */
class PortalCarryTest {
	private static ServerPlayer gunner(BlockPos at) {
		ServerPlayer player = TestWorld.player(at);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justifylasers:portal_gun")));
		return player;
	}

	/** Turns the player's view onto the point and sends the action; actions are 4 ticks apart. */
	private static void send(ServerPlayer player, Vec3 target, Action action) {
		Vec3 view = target.subtract(player.getEyePosition()).normalize();
		// Yaw is atan2(-x, z) in degrees: a view along +z gives 0 and a view along +x gives -90.
		player.setYRot((float) Math.toDegrees(Math.atan2(-view.x, view.z)));
		// Pitch is the negative arcsine of the vertical part, so looking straight up gives -90.
		player.setXRot((float) -Math.toDegrees(Math.asin(view.y)));
		TestWorld.send(player, new PortalControlPayload(new PortalControlPacket(InteractionHand.MAIN_HAND, action)));
	}

	@Test
	void grabHoldAndThrowAnEntity() {
		BlockPos at = TestWorld.area().offset(16, 0, 16);
		ServerPlayer player = gunner(at);
		Vec3 spot = Vec3.atBottomCenterOf(at.offset(0, 0, 3));
		ItemEntity item = new ItemEntity(TestWorld.level(), spot.x, spot.y, spot.z, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:radio")));
		TestWorld.level().addFreshEntity(item);
		TestWorld.tick(2);

		send(player, item.getBoundingBox().getCenter(), Action.GRAB);
		assertSame(item, PortalCarry.holding(player));
		// Within the 4-tick cooldown the throw is ignored.
		send(player, player.getEyePosition().add(0, 0, 5), Action.THROW);
		assertSame(item, PortalCarry.holding(player));
		TestWorld.tick(4);
		// Held 2.3 blocks ahead of the eye, along the view.
		assertEquals(player.getEyePosition().z + 2.3, item.getBoundingBox().getCenter().z, 0.3);
		assertEquals(player.getEyeY(), item.getBoundingBox().getCenter().y, 0.3);
		// The target is 5 blocks along +z from the eye, so the throw velocity is all on the z
		// axis, checked below as exactly 1.6.
		send(player, player.getEyePosition().add(0, 0, 5), Action.THROW);
		assertNull(PortalCarry.holding(player));
		assertEquals(1.6, item.getDeltaMovement().z, 1.0E-6);
	}

	@Test
	void aGrabbedBlockIsCarriedAndPlacesItselfWhenDroppedOrWherePlaced() {
		BlockPos at = TestWorld.area().offset(16, 0, 16);
		ServerPlayer player = gunner(at);
		BlockPos block = at.offset(0, 0, 3);
		TestWorld.level().setBlock(block, Blocks.STONE.defaultBlockState(), 3);

		// Grabbing a block takes it out of the world: its cell turns to air and a
		// CarriedBlockEntity holding the stone state becomes the held entity.
		send(player, Vec3.atCenterOf(block), Action.GRAB);
		Entity held = PortalCarry.holding(player);
		assertInstanceOf(CarriedBlockEntity.class, held);
		assertTrue(TestWorld.level().getBlockState(block).isAir());
		assertSame(Blocks.STONE, ((CarriedBlockEntity) held).blockState().getBlock());
		TestWorld.tick(4);
		// A second GRAB while holding drops the block instead of grabbing; after 30 ticks the
		// carried entity is gone and stone stands where it came to rest, away from its first cell.
		send(player, player.getEyePosition().add(2, 0, 3), Action.GRAB);
		assertNull(PortalCarry.holding(player));
		TestWorld.tick(30);
		assertTrue(held.isRemoved());
		BlockPos landed = held.blockPosition();
		assertSame(Blocks.STONE, TestWorld.level().getBlockState(landed).getBlock());
		assertFalse(landed.equals(block));

		send(player, Vec3.atCenterOf(landed), Action.GRAB);
		held = PortalCarry.holding(player);
		TestWorld.tick(4);
		BlockPos floor = at.offset(-2, -1, 2);
		// PLACE aimed at the top face of the floor block sets stone on the cell above it, removes
		// the carried entity, and leaves the cell the block was taken from as air.
		send(player, Vec3.atCenterOf(floor).add(0, 0.5, 0), Action.PLACE);
		assertNull(PortalCarry.holding(player));
		assertTrue(held.isRemoved());
		assertSame(Blocks.STONE, TestWorld.level().getBlockState(floor.above()).getBlock());
		assertTrue(TestWorld.level().getBlockState(landed).isAir());
	}

	@Test
	void aCubeThrownWithThePortalGunFliesAndLands() {
		PhysicsPlatform.assume();
		BlockPos at = TestWorld.area().offset(4, 0, 1);
		ServerPlayer player = TestWorld.player(at);
		// The cube is placed with its item on the floor 3 blocks south; the gun is put in hand
		// only afterwards.
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justify_portal_gun:companion_cube")), at.offset(0, -1, 3), Direction.UP);
		CompanionCubeEntity cube = TestWorld.level().getEntitiesOfClass(CompanionCubeEntity.class, new AABB(at.offset(0, 0, 3))).getFirst();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justifylasers:portal_gun")));
		try {
			TestWorld.tick(5);
			send(player, cube.getBoundingBox().getCenter(), Action.GRAB);
			assertSame(cube, PortalCarry.holding(player));
			TestWorld.tick(4);
			send(player, player.getEyePosition().add(0, 2, 5), Action.THROW);
			assertNull(PortalCarry.holding(player));
			double thrownAt = cube.getZ();
			// Thrown up and ahead, it rises, falls and lands on the floor far ahead.
			TestWorld.tick(6);
			// After 6 ticks the cube is still in the air and more than 1.5 above the floor; 8 more
			// ticks bring it down to floor level, over 15 blocks past where it was thrown.
			assertFalse(cube.onGround());
			assertTrue(cube.getY() > at.getY() + 1.5);
			TestWorld.tick(8);
			assertTrue(cube.onGround());
			assertEquals(at.getY(), cube.getY(), 0.01);
			assertTrue(cube.getZ() > thrownAt + 15);
		} finally {
			// Removes the cube even if an assertion fails, so it does not stay in the level.
			cube.discard();
		}
	}
}
