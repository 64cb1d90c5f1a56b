package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client's clicks with a portal gun in hand: they fire it, except a right click on a pedestal, and break nothing. */
class PortalGunClickClientTest {
	/** A stone wall 5 wide and 4 high across the area, 6 cells south of the returned cell, where the host stands facing it. */
	private static BlockPos wallAhead() {
		BlockPos stand = ClientTestWorld.area().offset(16, 0, 8);
		for (int x = -2; x <= 2; x++)
			for (int y = 0; y < 4; y++) ClientTestWorld.level().setBlock(stand.offset(x, y, 6), Blocks.STONE.defaultBlockState(), 3);
		ClientTestWorld.moveHost(stand);
		return stand;
	}

	/** The host's gun, given on the server. */
	private static void holdGun() {
		ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModPortals.PORTAL_GUN));
		ClientTestWorld.tick(1);
	}

	/** The pair of the portals the host's gun has fired (its channel is given on its first shot). */
	private static PortalPair fired() {
		ItemStack gun = ClientTestWorld.host().getMainHandItem();
		return PortalNetwork.pair(ClientTestWorld.level(), ((PortalGunItem) gun.getItem()).channel(gun, ClientTestWorld.host().getUUID()));
	}

	private static void letGo() {
		PortalPair pair = fired();
		if (pair != null) PortalNetwork.clearChannel(ClientTestWorld.level(), pair.channel());
		ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		ClientTestWorld.tick(2);
	}

	@Test
	void aRightClickAtAPedestalPutsTheGunOnItAndElsewhereFiresOrange() {
		BlockPos stand = wallAhead();
		BlockPos pedestal = stand.offset(2, 0, 2);
		ClientTestWorld.level().setBlock(pedestal, ModPortals.PEDESTAL.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), 3);
		holdGun();
		try {
			ClientTestWorld.lookAt(Vec3.atCenterOf(pedestal));
			ClientTestWorld.rightClick();
			ClientTestWorld.tick(1);
			// The server took the click: the gun is on the pedestal, and no shot of the host's is in flight.
			PortalPedestalBlockEntity entity = (PortalPedestalBlockEntity) ClientTestWorld.level().getBlockEntity(pedestal);
			assertFalse(entity.gun().isEmpty());
			assertTrue(ClientTestWorld.host().getMainHandItem().isEmpty());
			assertTrue(PortalNetwork.shots(ClientTestWorld.level()).stream().noneMatch(shot -> shot.owner().equals(ClientTestWorld.host().getUUID())));

			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, entity.removeGun());
			ClientTestWorld.tick(1);
			ClientTestWorld.lookAt(Vec3.atCenterOf(stand.offset(0, 1, 6)));
			ClientTestWorld.rightClick();
			ClientTestWorld.tick(10);
			assertNotNull(fired().orange());
		} finally {
			letGo();
		}
	}

	@Test
	void holdingLeftClickFiresBlueAndBreaksNothing() {
		BlockPos stand = wallAhead();
		holdGun();
		BlockPos target = stand.offset(0, 1, 6);
		try {
			ClientTestWorld.lookAt(Vec3.atCenterOf(target));
			ClientTestWorld.pressMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			// By hand, stone (destroy time 1.5) would break in 45 ticks.
			ClientTestWorld.tick(60);
			assertNotNull(fired().blue());
			assertEquals(Blocks.STONE, ClientTestWorld.level().getBlockState(target).getBlock());
		} finally {
			ClientTestWorld.releaseMouse(GLFW.GLFW_MOUSE_BUTTON_LEFT);
			letGo();
		}
	}
}
