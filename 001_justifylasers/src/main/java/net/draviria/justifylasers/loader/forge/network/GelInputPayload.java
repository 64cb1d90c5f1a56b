/*
 * Adapts GelInputPacket to the custom payload system: the payload type id is the packet's id, and
 * the stream codec encodes through the packet's write method and rebuilds it with the buffer
 * constructor.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GelInputPayload(GelInputPacket packet) implements CustomPacketPayload {
    public static final Type<GelInputPayload> ID = new Type<>(GelInputPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, GelInputPayload> CODEC = StreamCodec.ofMember(
        (value, buffer) -> value.packet.write(buffer),
        buffer -> new GelInputPayload(new GelInputPacket(buffer))
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
