/*
 * Checks that portal pairs put into PortalNetwork survive a save of the level's data storage, and
 * that nearby players are sent the new portal state after pairs change. Both tests build their
 * pair through pair(), which lays a stone wall in a fresh area and puts one frame on each of its
 * faces. Sending happens on a server tick, not inside put, so the sync test reads the player's
 * recorded packets once before and once after a tick.
 */
package net.draviria.justifylasers.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.draviria.justifylasers.TestWorld;
import net.draviria.justifylasers.network.PortalStatePacket;
import net.draviria.justifylasers.network.PortalStatePayload;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PortalStorageTest {
	/** A linked pair on the two faces of a stone wall in a fresh area. */
	private static PortalPair pair() {
		// The wall runs x = -2..2 and y = 0..3 at z = o.z, one block thick, so its north face is
		// at z = o.z and its south face at z = o.z + 1.
		BlockPos o = TestWorld.area().offset(8, 0, 8);
		for (int x = -2; x <= 2; x++)
			for (int y = 0; y < 4; y++) TestWorld.level().setBlock(o.offset(x, y, 0), Blocks.STONE.defaultBlockState(), 3);
		UUID channel = UUID.randomUUID();
		// Blue sits SURFACE_OFFSET in front of the north face and orange the same distance past
		// the south face; the orange frame and the pair also carry extra numbers, all of which
		// must come back intact for the equality checks after reload.
		return new PortalPair(channel, UUID.randomUUID(), PortalPalette.CYAN,
				new PortalFrame(new Vec3(o.getX() + 0.5, o.getY() + 1.3, o.getZ() - PortalFrame.SURFACE_OFFSET), Direction.NORTH, Direction.UP),
				new PortalFrame(new Vec3(o.getX() + 0.25, o.getY() + 1.5, o.getZ() + 1 + PortalFrame.SURFACE_OFFSET), Direction.SOUTH, Direction.UP, 1.5, 2.5),
				7L, 9L);
	}

	@Test
	void pairsPersistAcrossASaveAndLoadOfTheLevelData() {
		ServerLevel level = TestWorld.level();
		PortalPair pair = pair();
		PortalNetwork.put(level, pair);
		// Writes the data storage out and waits for it, so the files exist before a second level
		// reads them.
		level.getDataStorage().saveAndJoin();

		// The level opened again over the same world reads its portal data back.
		ServerLevel reopened = new ServerLevel(TestWorld.server(), new PrimaryLevelData(GameType.SURVIVAL), level.dimension(), null);
		assertEquals(pair, PortalNetwork.pair(reopened, pair.channel()));
		// Compares the whole list too, so pairs already put by other tests in the shared world
		// must come back as well.
		assertEquals(PortalNetwork.pairs(level), PortalNetwork.pairs(reopened));
	}

	@Test
	void playersGetTheStateWhenPairsChange() {
		ServerLevel level = TestWorld.level();
		PortalPair pair = pair();
		// Three blocks north of blue, on the side its face looks toward.
		ServerPlayer player = TestWorld.player(BlockPos.containing(pair.blue().center()).offset(0, 0, -3));
		TestWorld.tick(1);
		// A newly joined player already gets a state on the first tick; the clear leaves only what
		// the put below causes.
		assertNotEquals(List.of(), states(player));
		player.connection.sentPackets.clear();

		PortalNetwork.put(level, pair);
		// put alone sends nothing; the state goes out on the next tick.
		assertEquals(List.of(), states(player));
		TestWorld.tick(1);
		List<PortalStatePacket> sent = states(player);
		assertEquals(1, sent.size());
		// What the client decodes from the payload.
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(new FriendlyByteBuf(), level.registryAccess());
		// Round trip through the payload's stream codec, so the check covers the encoding as well
		// as the server's packet.
		PortalStatePayload.CODEC.encode(buffer, new PortalStatePayload(sent.get(0)));
		PortalStatePacket received = PortalStatePayload.CODEC.decode(buffer).packet();
		assertEquals(level.dimension().identifier(), received.dimension());
		assertTrue(received.pairs().contains(pair));
	}

	/**
	 * Keeps only custom-payload packets carrying a PortalStatePayload and unwraps each to its
	 * PortalStatePacket.
	 */
	private static List<PortalStatePacket> states(ServerPlayer player) {
		return player.connection.sentPackets.stream()
				.filter(packet -> packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof PortalStatePayload)
				.map(packet -> ((PortalStatePayload) ((ClientboundCustomPayloadPacket) packet).payload()).packet()).toList();
	}
}
