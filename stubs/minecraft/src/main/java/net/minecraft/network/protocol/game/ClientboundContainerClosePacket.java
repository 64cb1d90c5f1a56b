// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerClosePacket: only the members the program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The server closed the container menu with this id. */
public record ClientboundContainerClosePacket(int containerId) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerClose(this);
    }
}
