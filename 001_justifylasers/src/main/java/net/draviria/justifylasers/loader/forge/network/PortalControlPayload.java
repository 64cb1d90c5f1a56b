/*
 * Lets the portal control packet travel as a custom payload. The type shares the packet's
 * identifier, and the stream codec writes through the packet and rebuilds it from the buffer.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortalControlPayload(PortalControlPacket packet) implements CustomPacketPayload {
    public static final Type<PortalControlPayload> ID = new Type<>(PortalControlPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalControlPayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer),
            buffer -> new PortalControlPayload(new PortalControlPacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
