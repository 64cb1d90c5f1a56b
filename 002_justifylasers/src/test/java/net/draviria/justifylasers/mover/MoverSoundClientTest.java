/*
 * Builds a rail between two emitters 6 blocks apart that face each other, places a lift platform
 * beside them and checks the client-side mover sound. There is no voice while the lift rests, one
 * voice while it travels after a button press, and none once it has stopped.
 */
package net.draviria.justifylasers.mover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.RailEmitterBlock;
import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.client.MoverSound;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MoverSoundClientTest {
	@Test
	void aLiftSoundsOnTheClientWhileItTravels() {
		BlockPos a = ClientTestWorld.area().offset(4, 0, 8);
		ClientTestWorld.level().setBlock(a, ModPortals.RAIL_EMITTER.defaultBlockState().setValue(RailEmitterBlock.FACING, Direction.EAST), 3);
		ClientTestWorld.level().setBlock(a.offset(6, 0, 0), ModPortals.RAIL_EMITTER.defaultBlockState().setValue(RailEmitterBlock.FACING, Direction.WEST), 3);
		ClientTestWorld.moveHost(a.offset(0, 0, 6));
		// Using the item on the top face of the block below puts the lift at a.offset(2, 0, -1),
		// where the next line reads its block entity.
		ClientTestWorld.use(ClientTestWorld.item("lift_platform"), a.offset(2, -1, -1), Direction.UP);
		MoverBlockEntity lift = (MoverBlockEntity) ClientTestWorld.level().getBlockEntity(a.offset(2, 0, -1));
		ClientTestWorld.tick(21);
		assertEquals(1, lift.railStatus());
		assertEquals(0, MoverSound.voices());

		// A standing button beside the lift powers it towards its high end.
		ClientTestWorld.use(ClientTestWorld.item("standing_button"), a.offset(2, -1, -2), Direction.UP);
		ClientTestWorld.use(ItemStack.EMPTY, a.offset(2, 1, -2), Direction.NORTH);
		ClientTestWorld.tick(3);
		assertTrue(lift.audible());
		assertEquals(1, MoverSound.voices());
		// Waits at most 60 ticks for the lift to fall silent; the extra tick after the loop gives
		// the voice count time to drop to zero.
		for (int i = 0; i < 60 && lift.audible(); i++) ClientTestWorld.tick(1);
		ClientTestWorld.tick(1);
		assertEquals(0, MoverSound.voices());
	}
}
