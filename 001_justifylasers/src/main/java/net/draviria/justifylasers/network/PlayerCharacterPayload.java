/*
 * Wraps a PlayerCharacterPacket as a custom payload. The codec hands writing to the packet's write
 * method and reading to its buffer constructor, and the payload type reuses the packet's
 * identifier.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PlayerCharacterPayload(PlayerCharacterPacket packet) implements CustomPacketPayload {
    public static final Type<PlayerCharacterPayload> ID = new Type<>(PlayerCharacterPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCharacterPayload> CODEC = StreamCodec.ofMember(
            (v, b) -> v.packet.write(b), b -> new PlayerCharacterPayload(new PlayerCharacterPacket(b)));

    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
