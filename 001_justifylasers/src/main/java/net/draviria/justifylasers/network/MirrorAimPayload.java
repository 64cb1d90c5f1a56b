/*
 * Wraps a MirrorAimPacket as a custom payload so it can travel over the network. The codec hands
 * writing to the packet's own write method and reading to its buffer constructor. The payload type
 * reuses the packet's identifier.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MirrorAimPayload(MirrorAimPacket packet) implements CustomPacketPayload {
    public static final Type<MirrorAimPayload> ID = new Type<>(MirrorAimPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, MirrorAimPayload> CODEC = StreamCodec.ofMember(
            (payload, buffer) -> payload.packet.write(buffer),
            buffer -> new MirrorAimPayload(new MirrorAimPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
