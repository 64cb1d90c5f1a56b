// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket: the server moves the client's player.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The position and rotation the server has put the player at, numbered by the teleport that did it. */
public record ClientboundPlayerPositionPacket(int id, double x, double y, double z, float yRot, float xRot)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
