/*
 * Checks that the client level mirrors the server world around the host player. A placed faith
 * plate's block state and its block entity's target, plus a changed floor block, reach the client
 * after one tick. Moving the host away makes the client drop that chunk. Coming back brings the
 * chunk again, carrying the target changed while the client did not hold it.
 */
package net.draviria.justifylasers.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ClientWorldClientTest {
	@Test
	void theClientHoldsTheServersBlocksAndBlockEntitiesAroundItsPlayer() {
		BlockPos o = ClientTestWorld.area();
		ClientTestWorld.moveHost(o.offset(8, 0, 2));
		ClientLevel client = ClientTestWorld.clientLevel();
		// A floor block 23 and 29 blocks from the host is already present before any change is
		// made.
		assertEquals(Blocks.STONE.defaultBlockState(), client.getBlockState(o.offset(31, -1, 31)));

		// A block placed with its block entity, then the block entity's data changed.
		ClientTestWorld.use(ClientTestWorld.item("faith_plate"), o.offset(8, -1, 8), Direction.UP);
		BlockPos at = o.offset(8, 0, 8);
		FaithPlateBlockEntity plate = (FaithPlateBlockEntity) ClientTestWorld.level().getBlockEntity(at);
		plate.target(o.offset(8, 0, 20));
		// Flag 3 is the game's standard notify-neighbours plus send-to-clients.
		ClientTestWorld.level().setBlock(o.offset(20, -1, 20), Blocks.AIR.defaultBlockState(), 3);
		// One tick is enough for the server's changes to reach the client here.
		ClientTestWorld.tick(1);
		assertEquals(ClientTestWorld.level().getBlockState(at), client.getBlockState(at));
		assertEquals(plate.target(), ((FaithPlateBlockEntity) client.getBlockEntity(at)).target());
		assertEquals(Blocks.AIR.defaultBlockState(), client.getBlockState(o.offset(20, -1, 20)));

		// Away from it the client forgets the chunk; coming back it gets the chunk again, with the data changed meanwhile.
		ClientTestWorld.moveHost(ClientTestWorld.area());
		assertFalse(client.hasChunk(ChunkPos.containing(at).x(), ChunkPos.containing(at).z()));
		// With the chunk gone, the client holds no block entity at the plate's position.
		assertNull(client.getBlockEntity(at));
		// This change happens while the client lacks the chunk, so only a fresh chunk send can
		// carry it.
		plate.target(o.offset(20, 0, 8));
		ClientTestWorld.moveHost(o.offset(8, 0, 2));
		assertEquals(plate.target(), ((FaithPlateBlockEntity) client.getBlockEntity(at)).target());
	}
}
