/*
 * Wraps PortalTransitPacket as a custom payload whose type uses the packet's identifier.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortalTransitPayload(PortalTransitPacket packet) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<PortalTransitPayload> ID = new Type<>(PortalTransitPacket.ID);
	/**
	 * Encoding and decoding both delegate to the packet's own write and buffer constructor.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, PortalTransitPayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new PortalTransitPayload(new PortalTransitPacket(buffer)));
	public Type<? extends CustomPacketPayload> type() { return ID; }
}
