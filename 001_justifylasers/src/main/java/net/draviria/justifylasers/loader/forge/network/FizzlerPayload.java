/*
 * Wraps a FizzlerPacket as a custom payload typed by the packet's id. The codec calls the packet's
 * write method and buffer constructor, so the count limits apply on decode.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FizzlerPayload(FizzlerPacket packet) implements CustomPacketPayload {
	public static final Type<FizzlerPayload> ID = new Type<>(FizzlerPacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, FizzlerPayload> CODEC = StreamCodec.ofMember(
			(v, b) -> v.packet.write(b), b -> new FizzlerPayload(new FizzlerPacket(b)));
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
