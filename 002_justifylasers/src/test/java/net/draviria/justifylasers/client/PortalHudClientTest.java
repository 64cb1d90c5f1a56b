/*
 * Checks the crosshair indicators drawn by the portal gun's HUD. The GUI blit elements are
 * filtered to the 64-pixel square centred on the screen and mapped to texture file names. Those
 * names are compared as the host goes from an empty hand, to holding a gun with no portals, to a
 * gun whose channel has a blue portal put straight into the network. The finally block empties the
 * hand and clears the channel, so later tests see neither.
 */
package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.draviria.justifylasers.portal.PortalPalette;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The portal gun's crosshair indicators, drawn by the frame's HUD while the host holds a portal gun. */
class PortalHudClientTest {
	/** The 64x64 textures of the frame's GUI centred on the crosshair, by file name. */
	private static List<String> indicators(Minecraft client) {
		// The square's corners are the scaled centre minus and plus 32. For a GUI 320 wide, x is
		// 160, so a blit must run from 128 to 192.
		int x = client.getWindow().getGuiScaledWidth() / 2;
		int y = client.getWindow().getGuiScaledHeight() / 2;
		return client.gameRenderer.gameRenderState().guiRenderState.guiElements().stream()
				.filter(blit -> blit.x0() == x - 32 && blit.y0() == y - 32 && blit.x1() == x + 32 && blit.y1() == y + 32)
				.map(BlitRenderState::texture)
				.map(texture -> texture.getPath().substring(texture.getPath().lastIndexOf('/') + 1).replace(".png", "")).toList();
	}

	@Test
	void eachIndicatorIsFullWhileItsPortalOfTheGunsChannelIsOpen() {
		Minecraft client = ClientTestWorld.client();
		BlockPos wall = ClientTestWorld.area().offset(16, 0, 16);
		ItemStack gun = new ItemStack(ModPortals.PORTAL_GUN);
		// The channel comes from the stack and the local player's UUID. The pair put into the
		// network below uses the same channel, so the gun's indicators reflect that pair.
		UUID channel = ((PortalGunItem) gun.getItem()).channel(gun, client.player.getUUID());
		try {
			ClientTestWorld.moveHost(wall.offset(0, 0, -4));
			assertEquals(List.of(), indicators(client));
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, gun);
			ClientTestWorld.tick(2);
			assertEquals(List.of("left_empty", "right_empty"), indicators(client));
			PortalFrame blue = new PortalFrame(new Vec3(wall.getX() + 0.5, wall.getY() + 1.3, wall.getZ() - PortalFrame.SURFACE_OFFSET),
					Direction.NORTH, Direction.UP);
			// Only the blue frame is set and the other frame is null, so the left indicator turns
			// full while the right stays empty.
			PortalNetwork.put(ClientTestWorld.level(), new PortalPair(channel, client.player.getUUID(), PortalPalette.CLASSIC, blue, null, 0L, -1L));
			ClientTestWorld.tick(2);
			assertEquals(List.of("left_full", "right_empty"), indicators(client));
		} finally {
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			PortalNetwork.clearChannel(ClientTestWorld.level(), channel);
			ClientTestWorld.tick(2);
		}
	}
}
