// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket: only the members the stand-in path calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A client selected this hotbar slot (0-8). */
public record ServerboundSetCarriedItemPacket(int slot) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleSetCarriedItem(this);
    }
}
