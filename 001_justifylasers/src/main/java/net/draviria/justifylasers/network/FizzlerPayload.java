/*
 * Turns the fizzler record into a registrable custom payload. The codec defers entirely to the
 * record's own encoding and decoding.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FizzlerPayload(FizzlerPacket packet) implements CustomPacketPayload {
    public static final Type<FizzlerPayload> ID = new Type<>(FizzlerPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, FizzlerPayload> CODEC = StreamCodec.ofMember(
            (FizzlerPayload v, RegistryFriendlyByteBuf b) -> v.packet.write(b),
            b -> new FizzlerPayload(new FizzlerPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
