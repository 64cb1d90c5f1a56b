/*
 * Fires the portal gun by sending PortalControlPacket payloads as a player standing between stone
 * walls 5 blocks north and south. It checks the resulting PortalPair, the bursts left by failed
 * shots, clearing and the settings menu, and a portal closing when its supporting block goes. fire
 * only sets the yaw and sends; shoot also ticks 4 times; pair looks up the player's pair through
 * the gun's channel for the player's UUID. Tests that change PortalConfig.portalSurfaceRule put it
 * back to ANY in a finally block.
 */
package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.block.FizzlerBlock;
import net.draviria.justifylasers.config.PortalConfig;
import net.draviria.justifylasers.fizzler.FizzlerNetwork;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.network.PortalControlPacket.Action;
import net.draviria.justifylasers.network.PortalControlPayload;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalGunSettingsScreenHandler;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Portal gun shots sent as a client's clicks send them: PortalControlPacket through the play receiver. */
class PortalGunTest {
	/** A player holding a portal gun in a fresh area, between stone walls 5 blocks north and south. */
	private static ServerPlayer gunner() {
		BlockPos at = TestWorld.area().offset(16, 0, 16);
		for (int x = -2; x <= 2; x++)
			for (int y = 0; y < 4; y++)
				for (int z : new int[] {-5, 5}) TestWorld.level().setBlock(at.offset(x, y, z), Blocks.STONE.defaultBlockState(), 3);
		ServerPlayer player = TestWorld.player(at);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(TestWorld.registered(BuiltInRegistries.ITEM, "justifylasers:portal_gun")));
		return player;
	}

	/** Yaw 0 faces the south wall, 180 the north one. */
	private static void fire(ServerPlayer player, float yaw, Action action) {
		player.setYRot(yaw);
		TestWorld.send(player, new PortalControlPayload(new PortalControlPacket(InteractionHand.MAIN_HAND, action)));
	}

	/** Fires and waits out the shot's flight and the gun's 4-tick cooldown. */
	private static void shoot(ServerPlayer player, float yaw, Action action) {
		fire(player, yaw, action);
		TestWorld.tick(4);
	}

	private static PortalPair pair(ServerPlayer player) {
		ItemStack stack = player.getMainHandItem();
		return PortalNetwork.pair(TestWorld.level(), ((PortalGunItem) stack.getItem()).channel(stack, player.getUUID()));
	}

	@Test
	void blueAndOrangeShotsOpenALinkedPair() {
		ServerPlayer player = gunner();
		// fire sends without ticking, so the orange shot sent right after falls inside blue's
		// cooldown.
		fire(player, 0, Action.FIRE_BLUE);
		// A second shot within the cooldown is dropped.
		shoot(player, 180, Action.FIRE_ORANGE);
		assertFalse(pair(player).linked());
		shoot(player, 180, Action.FIRE_ORANGE);
		PortalPair pair = pair(player);
		assertTrue(pair.linked());
		// Blue lands on the south wall, whose exposed face points north; orange lands on the north
		// wall, facing south.
		assertEquals(Direction.NORTH, pair.blue().face());
		assertEquals(Direction.SOUTH, pair.orange().face());
		// With the player in cell z = 16, the south wall block at z = 21 has its north face at 21,
		// and the portal centre sits SURFACE_OFFSET towards the player from it.
		assertEquals(player.getBlockZ() + 5 - PortalFrame.SURFACE_OFFSET, pair.blue().center().z, 1.0E-9);
		assertEquals(player.getEyeY(), pair.blue().center().y, 0.35);
	}

	@Test
	void forbiddenSurfaceOrFizzlerFieldGivesABurstAndNoPortal() {
		ServerPlayer player = gunner();
		PortalConfig config = PortalConfig.get(TestWorld.level());
		// Plain stone is not a portalable surface under this rule, so the blue shot bursts instead
		// of opening a portal.
		config.portalSurfaceRule = PortalSurfaces.Rule.PORTALABLE_OR_CONVERSION;
		try {
			fire(player, 0, Action.FIRE_BLUE);
			TestWorld.tick(2);
		} finally {
			config.portalSurfaceRule = PortalSurfaces.Rule.ANY;
		}
		assertNull(pair(player));
		// The burst sits 0.025 in front of the south wall's face, at blockZ + 5 - 0.025.
		assertEquals(player.getBlockZ() + 5 - 0.025, PortalNetwork.bursts(TestWorld.level()).getLast().position().z, 1.0E-6);

		// A field standing up from the floor between the player and the north wall.
		BlockPos field = player.blockPosition().offset(0, 0, -2);
		// Three fizzler blocks facing up, spread across x -1..1 two blocks north of the player;
		// the two ticks that follow let FizzlerNetwork register the field.
		for (int x = -1; x <= 1; x++)
			TestWorld.level().setBlock(field.offset(x, 0, 0), ModPortals.FIZZLER.defaultBlockState()
					.setValue(FizzlerBlock.FACING, Direction.UP).setValue(FizzlerBlock.ACROSS, Direction.EAST), 3);
		TestWorld.tick(2);
		assertFalse(FizzlerNetwork.fields(TestWorld.level()).isEmpty());
		fire(player, 180, Action.FIRE_ORANGE);
		TestWorld.tick(2);
		assertNull(pair(player));
		// The orange shot stops at the field, so its burst lies at the centre of the field's cell,
		// within 0.1.
		assertEquals(field.getZ() + 0.5, PortalNetwork.bursts(TestWorld.level()).getLast().position().z, 0.1);
	}

	@Test
	void portalableSurfacesTakePortalsUnderTheirRuleAndNonPortalSurfacesBurst() {
		ServerPlayer player = gunner();
		BlockPos at = player.blockPosition();
		for (int x = -2; x <= 2; x++)
			for (int y = 0; y < 4; y++) {
				TestWorld.level().setBlock(at.offset(x, y, 5), ModPortals.PORTAL_SURFACE.defaultBlockState(), 3);
				TestWorld.level().setBlock(at.offset(x, y, -5), ModPortals.NON_PORTAL_SURFACE.defaultBlockState(), 3);
			}
		PortalConfig config = PortalConfig.get(TestWorld.level());
		config.portalSurfaceRule = PortalSurfaces.Rule.PORTALABLE_OR_CONVERSION;
		try {
			shoot(player, 0, Action.FIRE_BLUE);
			shoot(player, 180, Action.FIRE_ORANGE);
		} finally {
			config.portalSurfaceRule = PortalSurfaces.Rule.ANY;
		}
		assertEquals(Direction.NORTH, pair(player).blue().face());
		assertNull(pair(player).orange());
		// The north wall block at z - 5 has its south face at z - 4, so the burst is 0.025 in
		// front of it.
		assertEquals(player.getBlockZ() - 4 + 0.025, PortalNetwork.bursts(TestWorld.level()).getLast().position().z, 1.0E-6);
	}

	@Test
	void clearRemovesThePairAndOpensTheSettingsInCreative() {
		ServerPlayer player = gunner();
		shoot(player, 0, Action.FIRE_BLUE);
		assertNotNull(pair(player));
		shoot(player, 0, Action.CLEAR);
		assertNull(pair(player));

		// In survival CLEAR_OR_CONFIGURE leaves the inventory menu open; in creative it opens the
		// gun's settings menu.
		shoot(player, 0, Action.CLEAR_OR_CONFIGURE);
		assertSame(player.inventoryMenu, player.containerMenu);
		player.setGameMode(GameType.CREATIVE);
		shoot(player, 0, Action.CLEAR_OR_CONFIGURE);
		assertInstanceOf(PortalGunSettingsScreenHandler.class, player.containerMenu);
	}

	@Test
	void portalClosesWhenTheBlockBehindItIsBroken() {
		ServerPlayer player = gunner();
		shoot(player, 0, Action.FIRE_BLUE);
		shoot(player, 180, Action.FIRE_ORANGE);
		PortalFrame blue = pair(player).blue();
		// point(0, 0, -0.5) lies half a block behind the blue portal, inside the wall block it
		// rests on, which is set to air.
		TestWorld.level().setBlock(BlockPos.containing(blue.point(0, 0, -0.5)), Blocks.AIR.defaultBlockState(), 3);
		// Portals are checked every 20 ticks.
		TestWorld.tick(20);
		assertNull(pair(player).blue());
		assertNotNull(pair(player).orange());
	}
}
