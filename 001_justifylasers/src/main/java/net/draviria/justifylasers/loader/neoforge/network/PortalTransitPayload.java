/*
 * Wraps PortalTransitPacket as a custom payload and takes its type from the packet's identifier.
 * CODEC writes through the packet's write method and decodes through its buffer constructor, so
 * the wire layout lives only in the packet.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortalTransitPayload(PortalTransitPacket packet)
    implements CustomPacketPayload
{
    public static final Type<PortalTransitPayload> ID =
        new Type<>(PortalTransitPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalTransitPayload> CODEC =
        StreamCodec.ofMember((value,buffer) -> value.packet.write(buffer),
            buffer -> new PortalTransitPayload(new PortalTransitPacket(buffer)));

    public Type<? extends CustomPacketPayload> type() { return ID; }
}
