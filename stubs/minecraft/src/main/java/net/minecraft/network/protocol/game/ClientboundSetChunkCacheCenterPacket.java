// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket: only what the stand-in's client needs.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The chunk the player's view is now centred on; the client keeps the chunks around it. */
public record ClientboundSetChunkCacheCenterPacket(int x, int z) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetChunkCacheCenter(this);
    }
}
