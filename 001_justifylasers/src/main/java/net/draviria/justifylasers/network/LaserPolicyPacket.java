package net.draviria.justifylasers.network;

import net.minecraft.network.FriendlyByteBuf;

/** The server's laser energy policy: whether laser devices need energy to run. */
public record LaserPolicyPacket(boolean energy) {
    public LaserPolicyPacket(FriendlyByteBuf buffer) {
        this(buffer.readBoolean());
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeBoolean(energy);
    }
}
