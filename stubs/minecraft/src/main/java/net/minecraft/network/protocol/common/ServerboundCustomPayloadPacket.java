// Stand-in for Minecraft's net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket: only the members the program calls.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerGamePacketListener;

/** Carries a custom payload from a client to its server. */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
