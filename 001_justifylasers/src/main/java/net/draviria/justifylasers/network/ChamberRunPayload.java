/*
 * Registers the chamber run record as a custom payload type keyed by its identifier. Encoding and
 * decoding are both handed to the record's write method and its buffer constructor.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChamberRunPayload(ChamberRunPacket packet) implements CustomPacketPayload {
    public static final Type<ChamberRunPayload> ID = new Type<>(ChamberRunPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, ChamberRunPayload> CODEC = StreamCodec.ofMember(
            (ChamberRunPayload v, RegistryFriendlyByteBuf b) -> v.packet.write(b),
            b -> new ChamberRunPayload(new ChamberRunPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
