/*
 * Sends a player's entity id with one lit flag per hand, written as a varint and then main and off
 * hand booleans, which the buffer constructor reads in that same order.
 */
package net.draviria.justifylasers.network;

import java.util.function.Consumer;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/** Which hands of a player, by entity id, hold a lit saber. */
public record SaberStatePacket(int entity, boolean mainHand, boolean offHand) {
    public static final Identifier ID = JustifyLasers.id("saber_state");
    public static Consumer<SaberStatePacket> receiver = p -> {};

    public SaberStatePacket(FriendlyByteBuf buffer) {
        this(buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean());
    }

    /**
     * Hands the packet to the static receiver, which does nothing until some code assigns one.
     */
    public void deliver() {
        receiver.accept(this);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(entity);
        buffer.writeBoolean(mainHand);
        buffer.writeBoolean(offHand);
    }
}
