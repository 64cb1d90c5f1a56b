/*
 * Wraps a FizzlerPacket as a custom payload. The codec hands encoding to the packet's write method
 * and decoding to its buffer constructor, and the type uses the packet's identifier.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FizzlerPayload(FizzlerPacket packet) implements CustomPacketPayload {
    public static final Type<FizzlerPayload> ID = new Type<>(FizzlerPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, FizzlerPayload> CODEC = StreamCodec.ofMember(
            (value, b) -> value.packet.write(b), b -> new FizzlerPayload(new FizzlerPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
