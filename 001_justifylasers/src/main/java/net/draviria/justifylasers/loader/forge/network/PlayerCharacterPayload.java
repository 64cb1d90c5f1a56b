/*
 * Adapts the player-character packet to the custom payload interface and reuses its identifier.
 * Codec writes and reads go through the packet's write method and byte-buffer constructor.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PlayerCharacterPayload(PlayerCharacterPacket packet) implements CustomPacketPayload {
    public static final Type<PlayerCharacterPayload> ID = new Type<>(PlayerCharacterPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCharacterPayload> CODEC = StreamCodec.ofMember(
            (v, b) -> v.packet.write(b), b -> new PlayerCharacterPayload(new PlayerCharacterPacket(b)));
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
