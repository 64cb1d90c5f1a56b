/*
 * Runs on the client and checks that pressing the swap-hands key moves a held tag gun to the off
 * hand on both the server player and the client player. It also checks that TagControls.hand
 * follows the gun from main to off hand, and that boots set on the server reach the client's feet
 * slot. The finally block empties both hands and the feet and ticks, so the host is bare for the
 * next test.
 */
package net.draviria.justifylasers.equipment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.client.TagControls;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Runs in the client JVM: the swap-hands key, and the armour and off hand synced to the client's player. */
class SwapHandsClientTest {
	@Test
	void theSwapHandsKeyMovesTheHeldTagGunToTheOffHandOnTheServerAndTheClient() {
		ServerPlayer host = ClientTestWorld.host();
		LocalPlayer player = ClientTestWorld.client().player;
		host.setItemInHand(InteractionHand.MAIN_HAND, ClientTestWorld.item("tag_gun"));
		// Boots are set on the server only; the last assertion checks they were synced to the
		// client player.
		host.setItemSlot(EquipmentSlot.FEET, ClientTestWorld.item("jumper_boots"));
		try {
			ClientTestWorld.tick(2);
			// With the gun in the main hand, TagControls must report the main hand before the
			// swap.
			assertEquals(InteractionHand.MAIN_HAND, TagControls.hand(ClientTestWorld.client()));

			// F is the default swap-hands key; the press and release go through the client's input
			// handling.
			ClientTestWorld.press(GLFW.GLFW_KEY_F);
			ClientTestWorld.release(GLFW.GLFW_KEY_F);
			// Three ticks let the swap request reach the server and the resulting inventory reach
			// the client back.
			ClientTestWorld.tick(3);
			assertTrue(host.getMainHandItem().isEmpty());
			assertTrue(host.getOffhandItem().is(ModPortals.TAG_GUN));
			assertTrue(player.getMainHandItem().isEmpty());
			assertTrue(player.getOffhandItem().is(ModPortals.TAG_GUN));
			assertEquals(InteractionHand.OFF_HAND, TagControls.hand(ClientTestWorld.client()));
			assertTrue(player.getItemBySlot(EquipmentSlot.FEET).is(ModPortals.JUMPER_BOOTS));
		} finally {
			host.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			host.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
			host.setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
			ClientTestWorld.tick(2);
		}
	}
}
