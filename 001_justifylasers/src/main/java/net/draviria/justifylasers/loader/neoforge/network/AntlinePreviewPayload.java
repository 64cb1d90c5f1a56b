/*
 * Wraps an AntlinePreviewPacket as a custom payload so it can go over the network. The codec hands
 * encoding to the packet's write method and decoding to its buffer constructor, and the payload
 * type reuses the packet's identifier.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AntlinePreviewPayload(AntlinePreviewPacket packet) implements CustomPacketPayload {
    public static final Type<AntlinePreviewPayload> ID = new Type<>(AntlinePreviewPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, AntlinePreviewPayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer),
            buffer -> new AntlinePreviewPayload(new AntlinePreviewPacket(buffer)));

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
