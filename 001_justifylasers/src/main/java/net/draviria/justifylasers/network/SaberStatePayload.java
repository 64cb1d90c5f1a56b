/*
 * Wraps SaberStatePacket as a custom payload. Encoding and decoding delegate to that packet's
 * write method and buffer constructor, and the payload type is built from the packet's ID.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaberStatePayload(SaberStatePacket packet) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<SaberStatePayload> ID = new Type<>(SaberStatePacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, SaberStatePayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new SaberStatePayload(new SaberStatePacket(buffer)));
	public Type<? extends CustomPacketPayload> type() { return ID; }
}
