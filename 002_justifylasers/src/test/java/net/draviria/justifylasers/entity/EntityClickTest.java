/*
 * Sends interact and attack packets straight into a player's server connection, as a client would.
 * An interact picks up a companion cube, and an attack releases and kicks it. A sneaking interact
 * toggles a radio only when it comes from a player within reach.
 */
package net.draviria.justifylasers.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A client's entity clicks as its interact packets arrive on the server: right clicks and punches on props. */
class EntityClickTest {
	private static <T extends PhysicalCubeEntity> T place(ServerPlayer player, BlockPos floor, String item, Class<T> type) {
		TestWorld.use(player, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, item)), floor, Direction.UP);
		// The entity is looked up in the cell above the floor, where the use put it.
		return TestWorld.level().getEntitiesOfClass(type, new AABB(floor.above())).get(0);
	}

	private static void click(ServerPlayer player, PhysicalCubeEntity target, boolean sneaking) {
		// The packet carries the sneaking flag; the radio test later shows that the player's shift
		// state follows it.
		player.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(target, sneaking, InteractionHand.MAIN_HAND));
	}

	@Test
	void anInteractPacketPicksUpACompanionCubeAndAnAttackPacketKicksIt() {
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		// The player stands two cells north of the placed entity.
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -2));
		CompanionCubeEntity cube = place(player, floor, "justify_portal_gun:companion_cube", CompanionCubeEntity.class);
		try {
			click(player, cube, false);
			assertSame(player, cube.holder());
			// Facing south, a walking kick releases the cube and sends it 0.38 south.
			player.connection.handleInteract(ServerboundInteractPacket.createAttackPacket(cube, false));
			assertFalse(cube.isHeld());
			// Only the z velocity is checked, to a tolerance of 1e-6.
			assertEquals(0.38, cube.getDeltaMovement().z, 1e-6);
		} finally {
			cube.discard();
		}
	}

	@Test
	void aSneakingClickTogglesARadioAndClicksBeyondReachDoNothing() {
		BlockPos floor = TestWorld.area().offset(8, -1, 8);
		ServerPlayer player = TestWorld.player(floor.above().offset(0, 0, -2));
		ServerPlayer far = TestWorld.player(floor.above().offset(0, 0, -9));
		RadioEntity radio = place(player, floor, "justify_portal_gun:radio", RadioEntity.class);
		try {
			assertTrue(radio.playing());
			// The far player stands nine cells north, and its click must leave the radio playing.
			click(far, radio, true);
			assertTrue(radio.playing());
			click(player, radio, true);
			assertFalse(radio.playing());
			// Handling the sneaking packet has left the player's shift key down.
			assertTrue(player.isShiftKeyDown());
		} finally {
			radio.discard();
		}
	}
}
