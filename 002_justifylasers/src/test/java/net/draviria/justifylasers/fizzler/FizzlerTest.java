/*
 * Tests fizzler fields, built by field() from two emitters five blocks apart, and crossed by
 * players through cross(). The grill field removes an item moving across it and, when a player
 * with a portal gun crosses it, clears that gun's portal pair while sparing the player. The lethal
 * field kills a survival player who crosses it but spares a creative one and an item resting in
 * its plane.
 */
package net.draviria.justifylasers.fizzler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.FizzlerBlock;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.network.PortalControlPayload;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Fields between two emitters facing each other across x, in the plane z = field.z + 0.5. */
class FizzlerTest {
	/** Two emitters 5 blocks apart facing each other (fields ignore redstone by default); returns the west one. */
	private static BlockPos field(String id) {
		TestWorld.server();
		FizzlerBlock block = (FizzlerBlock) TestWorld.registered(BuiltInRegistries.BLOCK, id);
		BlockPos west = TestWorld.area().offset(10, 0, 10);
		// Both emitters have ACROSS UP; the west one faces EAST and the east one WEST, so they
		// face each other along x.
		TestWorld.level().setBlock(west, block.defaultBlockState().setValue(FizzlerBlock.FACING, Direction.EAST).setValue(FizzlerBlock.ACROSS, Direction.UP), 3);
		TestWorld.level().setBlock(west.offset(5, 0, 0), block.defaultBlockState().setValue(FizzlerBlock.FACING, Direction.WEST).setValue(FizzlerBlock.ACROSS, Direction.UP), 3);
		// One tick lets the level pick up the new field before the caller looks it up.
		TestWorld.tick(1);
		return west;
	}

	/** The player walks across the field's plane, as its client reports the moves. */
	private static void cross(ServerPlayer player) {
		// Six reported moves of 0.5 carry the player three blocks south (+z), so a player starting
		// north of the plane ends up past it.
		for (int step = 1; step <= 6; step++)
			player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(player.getX(), player.getY(), player.getZ() + 0.5, 0, 0, true, true, false));
	}

	@Test
	void fieldDissolvesACrossingEntityAndResetsACrossingPlayersPortals() {
		BlockPos west = field("justify_portal_gun:emancipation_grill");
		// Finds the span whose source is the west emitter; orElseThrow fails the test if no field
		// was formed.
		FizzlerSpan span = FizzlerNetwork.fields(TestWorld.level()).stream().filter(s -> s.source().equals(west)).findFirst().orElseThrow();
		assertEquals(5.405, span.length(), 1.0E-6);

		// The egg starts at z - 0.5, one block north of the plane at z + 0.5; at 0.4 per tick it
		// crosses within the six ticks run below.
		ItemEntity item = new ItemEntity(TestWorld.level(), west.getX() + 2.5, west.getY() + 0.3, west.getZ() - 0.5, new ItemStack(Items.EGG));
		item.setDeltaMovement(0, 0, 0.4);
		TestWorld.level().addFreshEntity(item);
		TestWorld.tick(6);
		assertTrue(item.isRemoved());

		ServerPlayer player = TestWorld.player(west.offset(2, 0, -2));
		ItemStack gun = new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justifylasers:portal_gun"));
		player.setItemInHand(InteractionHand.MAIN_HAND, gun);
		// A 3-by-3 stone wall at z - 7, centred on the player's x, gives the gun a surface to hit.
		for (int x = -1; x <= 1; x++) for (int y = 0; y < 3; y++) TestWorld.level().setBlock(west.offset(2 + x, y, -7), Blocks.STONE.defaultBlockState(), 3);
		// Yaw 180 faces north, toward the wall.
		player.setYRot(180);
		TestWorld.send(player, new PortalControlPayload(new PortalControlPacket(InteractionHand.MAIN_HAND, PortalControlPacket.Action.FIRE_BLUE)));
		TestWorld.tick(4);
		var channel = ((PortalGunItem) gun.getItem()).channel(gun, player.getUUID());
		// A pair exists on the gun's channel after firing, so its disappearance after crossing can
		// be tested.
		assertNotNull(PortalNetwork.pair(TestWorld.level(), channel));
		cross(player);
		// The player starts at z - 2 and moves three blocks, ending beyond z + 1, on the far side
		// of the plane.
		assertTrue(player.getZ() > west.getZ() + 1);
		assertNull(PortalNetwork.pair(TestWorld.level(), channel));
		// The emancipation grill resets portals but leaves the player alive.
		assertTrue(player.isAlive());
	}

	@Test
	void lethalFieldKillsASurvivalPlayerOnly() {
		BlockPos west = field("justify_portal_gun:lethal_field");
		// Creative and survival players stand one block north of the field at x+1 and x+2.
		ServerPlayer creative = TestWorld.player(west.offset(1, 0, -1));
		creative.setGameMode(GameType.CREATIVE);
		ServerPlayer survival = TestWorld.player(west.offset(2, 0, -1));
		// The egg lies at x + 4.5 in the field's plane itself, with no motion.
		ItemEntity item = new ItemEntity(TestWorld.level(), west.getX() + 4.5, west.getY() + 0.3, west.getZ() + 0.5, new ItemStack(Items.EGG));
		item.setDeltaMovement(Vec3.ZERO);
		TestWorld.level().addFreshEntity(item);
		cross(creative);
		cross(survival);
		TestWorld.tick(1);
		assertTrue(creative.isAlive());
		assertFalse(survival.isAlive());
		// The egg survives: this field kills the survival player but removes no items.
		assertFalse(item.isRemoved());
	}
}
