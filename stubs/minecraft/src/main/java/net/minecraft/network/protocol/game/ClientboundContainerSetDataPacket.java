// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket: only the members the program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** One data slot of a menu changed. */
public record ClientboundContainerSetDataPacket(int containerId, int id, int value)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerSetData(this);
    }
}
