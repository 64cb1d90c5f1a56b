/*
 * Wraps SaberTogglePacket as a custom payload. The codec delegates to the packet's empty write and
 * ignoring constructor, and the type reuses the packet's identifier.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaberTogglePayload(SaberTogglePacket packet) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<SaberTogglePayload> ID = new Type<>(SaberTogglePacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, SaberTogglePayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new SaberTogglePayload(new SaberTogglePacket(buffer)));
	public Type<? extends CustomPacketPayload> type() { return ID; }
}
