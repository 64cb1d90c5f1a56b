/*
 * Runs with a client: builds stone walls, fires orange from one spot and blue from another with
 * the host's portal gun, and checks that the client has received the chunk around the orange
 * portal's wall even though that chunk is outside the host's tracking view. fire passes the
 * control packet straight to the server-side receiver for the host and then waits 5 ticks.
 */
package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.draviria.justifylasers.ClientTestWorld;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.network.PortalControlPacket;
import net.draviria.justifylasers.network.PortalControlPacket.Action;
import net.draviria.justifylasers.network.PortalControlPayload;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.junit.jupiter.api.Test;

class PortalChunksClientTest {
	/** A stone wall 5 blocks south of the cell. */
	private static void wall(BlockPos at) {
		// The wall is five wide by four high, on the row 5 blocks south of at.
		for (int x = -2; x <= 2; x++)
			for (int y = 0; y < 4; y++) ClientTestWorld.level().setBlock(at.offset(x, y, 5), Blocks.STONE.defaultBlockState(), 3);
	}

	/** Fires at the wall and waits out the shot. */
	private static void fire(Action action) {
		ServerPlayer host = ClientTestWorld.host();
		ServerPlayNetworking.receive(host, new PortalControlPayload(new PortalControlPacket(InteractionHand.MAIN_HAND, action)));
		ClientTestWorld.tick(5);
	}

	/** PortalChunkTracking sends the chunks around the exit of a portal near the player, beyond its view. */
	@Test
	void theClientHoldsTheChunksAroundAFarPortalExit() {
		BlockPos here = ClientTestWorld.area().offset(16, 0, 16);
		BlockPos there = ClientTestWorld.area().offset(16, 0, 16);
		wall(here);
		wall(there);
		ServerPlayer host = ClientTestWorld.host();
		host.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("justifylasers:portal_gun"))));
		ClientTestWorld.moveHost(there);
		fire(Action.FIRE_ORANGE);
		ClientTestWorld.moveHost(here);
		fire(Action.FIRE_BLUE);
		ItemStack gun = host.getMainHandItem();
		assertTrue(PortalNetwork.pair(ClientTestWorld.level(), ((PortalGunItem) gun.getItem()).channel(gun, host.getUUID())).linked());
		// exit is the chunk holding the wall the orange portal sits on, 5 blocks south of there.
		ChunkPos exit = ChunkPos.containing(there.offset(0, 0, 5));
		// Confirms the host's own view does not cover this chunk, so a loaded chunk on the client
		// below cannot come from that view.
		assertFalse(host.getChunkTrackingView().contains(exit));
		ClientTestWorld.tick(5);
		assertEquals(Blocks.STONE.defaultBlockState(), ClientTestWorld.clientLevel().getBlockState(there.offset(0, 0, 5)));
		// The chunk source is asked not to load, so a non-null result means the client already
		// holds the chunk.
		assertTrue(ClientTestWorld.clientLevel().getChunkSource().getChunk(exit.x(), exit.z(), ChunkStatus.FULL, false) != null);
		host.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
	}
}
