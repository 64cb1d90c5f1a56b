/*
 * Wraps a GelPacket as a custom payload typed by the packet's identifier. Encoding and decoding
 * both defer to the packet, which also enforces the size limits.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GelPayload(GelPacket packet) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<GelPayload> ID = new Type<>(GelPacket.ID);

	public static final StreamCodec<RegistryFriendlyByteBuf, GelPayload> CODEC = StreamCodec.ofMember((value, buf) -> value.packet.write(buf), buf -> new GelPayload(new GelPacket(buf)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
