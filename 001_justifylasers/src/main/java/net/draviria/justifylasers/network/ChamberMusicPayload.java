/*
 * Adapts the chamber music record to the custom payload interface under that record's identifier.
 * Its codec delegates both directions to the record, so any change to the wire layout happens in
 * one place.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChamberMusicPayload(ChamberMusicPacket packet) implements CustomPacketPayload {
    public static final Type<ChamberMusicPayload> ID = new Type<>(ChamberMusicPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, ChamberMusicPayload> CODEC = StreamCodec.ofMember(
            (ChamberMusicPayload v, RegistryFriendlyByteBuf b) -> v.packet.write(b),
            b -> new ChamberMusicPayload(new ChamberMusicPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
