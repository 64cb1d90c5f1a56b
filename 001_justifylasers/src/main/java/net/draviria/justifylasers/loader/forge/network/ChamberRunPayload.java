/*
 * Wraps a ChamberRunPacket as a custom payload typed by the packet's id. Its codec calls the
 * packet's write method and buffer constructor, so both directions stay in step with the packet's
 * field order.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChamberRunPayload(ChamberRunPacket packet) implements CustomPacketPayload {
	public static final Type<ChamberRunPayload> ID = new Type<>(ChamberRunPacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, ChamberRunPayload> CODEC = StreamCodec.ofMember(
			(v, b) -> v.packet.write(b), b -> new ChamberRunPayload(new ChamberRunPacket(b)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
