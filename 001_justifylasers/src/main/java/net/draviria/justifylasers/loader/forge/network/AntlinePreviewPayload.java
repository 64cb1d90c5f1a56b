/*
 * Wraps an AntlinePreviewPacket as a custom payload whose type reuses the packet's id. The codec
 * sends encoding to the packet's write method and decoding to its buffer constructor, so the wire
 * format is defined only in the packet.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AntlinePreviewPayload(AntlinePreviewPacket packet) implements CustomPacketPayload {
	public static final Type<AntlinePreviewPayload> ID = new Type<>(AntlinePreviewPacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, AntlinePreviewPayload> CODEC = StreamCodec.ofMember(
			(value, buffer) -> value.packet.write(buffer),
			buffer -> new AntlinePreviewPayload(new AntlinePreviewPacket(buffer)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
