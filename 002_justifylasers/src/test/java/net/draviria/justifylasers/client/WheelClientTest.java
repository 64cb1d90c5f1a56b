package net.draviria.justifylasers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The wheel with no screen open: PortalScrollMixin hands it to PortalControls first. */
class WheelClientTest {
	@Test
	void theWheelZoomsAZoomedPortalGunAndOtherwiseStepsTheHotbar() {
		Minecraft client = ClientTestWorld.client();
		try {
			ClientTestWorld.input("press key.keyboard.1", "release key.keyboard.1");
			ClientTestWorld.tick(1);
			// Down the wheel to the next slot, then two notches up, round past the first slot to the last.
			ClientTestWorld.input("scroll -1");
			assertEquals(1, client.player.getInventory().getSelectedSlot());
			ClientTestWorld.input("scroll 2");
			assertEquals(8, client.player.getInventory().getSelectedSlot());
			ClientTestWorld.tick(2);
			assertEquals(8, ClientTestWorld.host().getInventory().getSelectedSlot());
			ClientTestWorld.input("press key.keyboard.1", "release key.keyboard.1");
			ClientTestWorld.tick(2);
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModPortals.PORTAL_GUN));
			ClientTestWorld.tick(2);
			// The pick key turns the gun's zoom on; then the wheel sets its magnification, half a step per notch.
			ClientTestWorld.input("press key.mouse.middle", "release key.mouse.middle");
			ClientTestWorld.tick(1);
			double magnification = PortalControls.magnification();
			ClientTestWorld.input("scroll 2");
			assertEquals(magnification + 1, PortalControls.magnification(), 1.0E-9);
			assertEquals(0, client.player.getInventory().getSelectedSlot());
			ClientTestWorld.input("scroll -2");
		} finally {
			ClientTestWorld.host().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			// With the gun gone the zoom switches itself off and winds down.
			ClientTestWorld.tick(20);
		}
	}
}
