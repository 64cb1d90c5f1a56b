/*
 * Wraps the antline preview record as a custom payload so the networking layer can route it by
 * that record's identifier; the codec just calls the record's own write method and its buffer
 * constructor, so both sides stay in step.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AntlinePreviewPayload(AntlinePreviewPacket packet) implements CustomPacketPayload {
    public static final Type<AntlinePreviewPayload> ID = new Type<>(AntlinePreviewPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, AntlinePreviewPayload> CODEC = StreamCodec.ofMember(
            (AntlinePreviewPayload v, RegistryFriendlyByteBuf b) -> v.packet.write(b),
            b -> new AntlinePreviewPayload(new AntlinePreviewPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
