/*
 * Wraps a GelInputPacket as a custom payload whose type reuses the packet's identifier. The codec
 * defers to the packet's write method and buffer constructor, so the wire layout is defined only
 * in GelInputPacket.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GelInputPayload(GelInputPacket packet) implements CustomPacketPayload {
	public static final Type<GelInputPayload> ID = new Type<>(GelInputPacket.ID);

	public static final StreamCodec<RegistryFriendlyByteBuf, GelInputPayload> CODEC = StreamCodec.ofMember((value, buf) -> value.packet.write(buf), buf -> new GelInputPayload(new GelInputPacket(buf)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
