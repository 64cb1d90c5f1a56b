/*
 * Wraps a mirror-aim packet as a custom payload for a registry-aware stream codec. Encoding and
 * decoding go through the packet's own write method and buffer constructor.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MirrorAimPayload(MirrorAimPacket packet) implements CustomPacketPayload {
    /**
     * The payload type reuses the packet's identifier, so both name the same channel.
     */
    public static final Type<MirrorAimPayload> ID = new Type<>(MirrorAimPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, MirrorAimPayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer),
            buffer -> new MirrorAimPayload(new MirrorAimPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
