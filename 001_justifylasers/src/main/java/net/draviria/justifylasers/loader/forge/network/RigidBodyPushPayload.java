/*
 * Wraps a RigidBodyPushPacket as a custom payload keyed by the packet's ID. The codec delegates to
 * the packet's write method and buffer constructor, which keeps the x-then-z float order.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RigidBodyPushPayload(RigidBodyPushPacket packet) implements CustomPacketPayload {
    public static final Type<RigidBodyPushPayload> ID = new Type<>(RigidBodyPushPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RigidBodyPushPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new RigidBodyPushPayload(new RigidBodyPushPacket(buffer)));

    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
