/*
 * On the client, a player places a standing button and presses it, and the test counts the
 * ChamberTimerSound voices. No voice plays before the press, exactly one plays while the button's
 * timer runs, and none plays once the timer's 100 ticks are over.
 */
package net.draviria.justifylasers.chamber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.client.ChamberTimerSound;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ChamberTimerSoundClientTest {
	@Test
	void aPressedButtonsTimerSoundsOnTheClientWhileItRuns() {
		BlockPos o = ClientTestWorld.area();
		// The host stands three blocks north of where the button will be placed.
		ClientTestWorld.moveHost(o.offset(4, 0, 1));
		ClientTestWorld.use(ClientTestWorld.item("standing_button"), o.offset(4, -1, 4), Direction.UP);
		ChamberDeviceBlockEntity button = (ChamberDeviceBlockEntity) ClientTestWorld.level().getBlockEntity(o.offset(4, 0, 4));
		ClientTestWorld.tick(2);
		assertEquals(0, ChamberTimerSound.voices());

		// Using an empty hand on the cell above the button presses it.
		ClientTestWorld.use(ItemStack.EMPTY, o.offset(4, 1, 4), Direction.NORTH);
		ClientTestWorld.tick(2);
		assertTrue(button.timerRunning());
		assertEquals(1, ChamberTimerSound.voices());
		// The button's signal (and its timer) ends after 100 ticks.
		ClientTestWorld.tick(100);
		assertEquals(0, ChamberTimerSound.voices());
	}
}
