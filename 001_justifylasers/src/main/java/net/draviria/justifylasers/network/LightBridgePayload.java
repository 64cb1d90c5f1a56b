/*
 * Wraps a LightBridgePacket as a custom payload whose type reuses the packet's identifier. The
 * codec calls the packet's write method to encode and its buffer constructor to decode, so any
 * change to the layout belongs in that packet alone.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LightBridgePayload(LightBridgePacket packet) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<LightBridgePayload> ID =
		new CustomPacketPayload.Type<>(LightBridgePacket.ID);

	public static final StreamCodec<RegistryFriendlyByteBuf, LightBridgePayload> CODEC = StreamCodec.ofMember(
		(value, buffer) -> value.packet.write(buffer), buffer -> new LightBridgePayload(new LightBridgePacket(buffer)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
