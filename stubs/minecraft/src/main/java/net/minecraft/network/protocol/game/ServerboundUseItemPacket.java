// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemPacket: only the members the stand-in path calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** A player right-clicked with the item in a hand at no block or entity, looking the way the rotation says. */
public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final float yRot;
    private final float xRot;

    public ServerboundUseItemPacket(InteractionHand hand, float yRot, float xRot) {
        this.hand = hand;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleUseItem(this);
    }
}
