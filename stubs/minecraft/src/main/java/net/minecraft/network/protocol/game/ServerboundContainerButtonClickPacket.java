// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket: only the members the stand-in path calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client clicked button buttonId of its open container menu with this id. */
public record ServerboundContainerButtonClickPacket(int containerId, int buttonId) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleContainerButtonClick(this);
    }
}
