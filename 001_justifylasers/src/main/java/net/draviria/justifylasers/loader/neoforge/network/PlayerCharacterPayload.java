/*
 * Wraps a PlayerCharacterPacket as a network payload under the packet's identifier, and the packet
 * handles its own single-byte encoding.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PlayerCharacterPayload(PlayerCharacterPacket packet) implements CustomPacketPayload {
    public static final Type<PlayerCharacterPayload> ID = new Type<>(PlayerCharacterPacket.ID);
    /**
     * Decoding constructs the packet from the buffer, which reads one unsigned byte to match
     * write.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCharacterPayload> CODEC = StreamCodec.ofMember((v, b) -> v.packet.write(b), b -> new PlayerCharacterPayload(new PlayerCharacterPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
