/*
 * Wraps a ChamberMusicPacket as a custom payload. The codec hands encoding to the packet's write
 * method and decoding to its buffer constructor, and the type uses the packet's identifier.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChamberMusicPayload(ChamberMusicPacket packet) implements CustomPacketPayload {
    public static final Type<ChamberMusicPayload> ID = new Type<>(ChamberMusicPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, ChamberMusicPayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer), buffer -> new ChamberMusicPayload(new ChamberMusicPacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
