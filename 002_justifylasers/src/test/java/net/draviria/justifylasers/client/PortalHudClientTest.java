package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.draviria.justifylasers.ClientPlay;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class PortalHudClientTest {
	/** The 64x64 textures of the frame's GUI centred on the crosshair. */
	private static List<Identifier> indicators(Minecraft client) {
		int x = client.getWindow().getGuiScaledWidth() / 2;
		int y = client.getWindow().getGuiScaledHeight() / 2;
		return client.gameRenderer.gameRenderState().guiRenderState.guiElements().stream()
				.filter(blit -> blit.x0() == x - 32 && blit.y0() == y - 32 && blit.x1() == x + 32 && blit.y1() == y + 32)
				.map(BlitRenderState::texture).toList();
	}

	@Test
	void theGunsTwoEmptyPortalIndicatorsAreDrawnOverTheCrosshairWhileAPortalGunIsHeld() {
		Minecraft client = ClientPlay.client();
		// Until the addon's client module sets the sprites (issue 20).
		Identifier leftEmpty = Identifier.parse("justify_portal_gun:textures/gui/hud/left_empty.png");
		Identifier rightEmpty = Identifier.parse("justify_portal_gun:textures/gui/hud/right_empty.png");
		PortalHud.sprites(leftEmpty, Identifier.parse("justify_portal_gun:textures/gui/hud/left_full.png"), rightEmpty,
				Identifier.parse("justify_portal_gun:textures/gui/hud/right_full.png"));
		ItemStack gun = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justifylasers:portal_gun")));
		try {
			ClientPlay.tick(1);
			assertEquals(List.of(), indicators(client));
			// Until the server sends the player's inventory (issue 18) the client's hand is filled here.
			client.player.setItemInHand(InteractionHand.MAIN_HAND, gun);
			ClientPlay.tick(1);
			assertEquals(List.of(leftEmpty, rightEmpty), indicators(client));
		} finally {
			client.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
		}
	}
}
