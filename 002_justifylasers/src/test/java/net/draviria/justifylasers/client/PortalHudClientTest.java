package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.draviria.justifylasers.portal.PortalPalette;
import net.draviria.justifylasers.registry.ModPortals;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The portal gun's crosshair indicators, drawn by the HUD after the crosshair. */
class PortalHudClientTest {
	@Test
	void eachIndicatorIsFullWhileItsPortalOfTheGunsChannelIsOpen() {
		MinecraftServer server = Launcher.start(true);
		Minecraft client = Minecraft.getInstance();
		BlockPos wall = new BlockPos(3200, 70, 3200);
		server.getPlayerList().getPlayers().get(0).snapTo(wall.getX() + 0.5, wall.getY(), wall.getZ() - 4.5, 0.0F, 0.0F);
		for (int x = -1; x <= 1; x++)
			for (int y = 0; y < 3; y++) server.overworld().setBlock(wall.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
		ItemStack gun = new ItemStack(ModPortals.PORTAL_GUN);
		UUID channel = ((PortalGunItem) gun.getItem()).channel(gun, client.player.getUUID());
		client.player.setItemInHand(InteractionHand.MAIN_HAND, gun);
		try {
			assertEquals(List.of("left_empty", "right_empty"), sprites(client));
			PortalFrame blue = new PortalFrame(new Vec3(wall.getX() + 0.5, wall.getY() + 1.3, wall.getZ() - PortalFrame.SURFACE_OFFSET),
					Direction.NORTH, Direction.UP);
			PortalNetwork.put(server.overworld(), new PortalPair(channel, client.player.getUUID(), PortalPalette.CLASSIC, blue, null, 0L, -1L));
			Launcher.tick(server, 2);
			assertEquals(List.of("left_full", "right_empty"), sprites(client));
		} finally {
			client.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			PortalNetwork.clearChannel(server.overworld(), channel);
			Launcher.tick(server, 1);
		}
	}

	/** The sprites the HUD draws in a frame, by file name. */
	private static List<String> sprites(Minecraft client) {
		List<String> drawn = new ArrayList<>();
		client.gui.hud.extractRenderState(new GuiGraphicsExtractor(new GuiRenderState()) {
			@Override
			public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
					int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
				drawn.add(texture.getPath().substring(texture.getPath().lastIndexOf('/') + 1).replace(".png", ""));
			}
		}, client.getDeltaTracker());
		return drawn;
	}
}
