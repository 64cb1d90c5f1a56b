// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSwingPacket: only the members the program calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** A player swung a hand. */
public class ServerboundSwingPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;

    public ServerboundSwingPacket(InteractionHand hand) {
        this.hand = hand;
    }

    public InteractionHand getHand() {
        return hand;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleAnimate(this);
    }
}
