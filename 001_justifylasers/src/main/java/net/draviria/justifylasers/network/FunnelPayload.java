/*
 * Wraps the funnel record as a custom payload under that record's identifier. Its codec just calls
 * the record's write method and its buffer constructor.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FunnelPayload(FunnelPacket packet) implements CustomPacketPayload {
    public static final Type<FunnelPayload> ID = new Type<>(FunnelPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, FunnelPayload> CODEC = StreamCodec.ofMember(
            (FunnelPayload v, RegistryFriendlyByteBuf b) -> v.packet.write(b), b -> new FunnelPayload(new FunnelPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
