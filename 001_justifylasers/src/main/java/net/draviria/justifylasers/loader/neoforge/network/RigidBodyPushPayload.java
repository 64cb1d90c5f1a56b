/*
 * Adapts RigidBodyPushPacket to the custom payload interface. The type comes from the packet's
 * identifier, and CODEC encodes through the packet's write and decodes through its buffer
 * constructor, so both sides share one layout.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RigidBodyPushPayload(RigidBodyPushPacket packet) implements CustomPacketPayload {
    public static final Type<RigidBodyPushPayload> ID = new Type<>(RigidBodyPushPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RigidBodyPushPayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer), buffer -> new RigidBodyPushPayload(new RigidBodyPushPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
