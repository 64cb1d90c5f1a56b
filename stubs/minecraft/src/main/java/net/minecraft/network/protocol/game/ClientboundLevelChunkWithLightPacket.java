// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: only the members the program calls.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** A full chunk sent to a client: its position and block data. The stand-in has no light data to send. */
public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged,
            BitSet blockChanged) {
        this.x = chunk.getPos().x();
        this.z = chunk.getPos().z();
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }
}
