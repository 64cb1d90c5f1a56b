/*
 * Wraps a PortalTransitPacket as a custom payload under the packet's own resource location. The
 * codec writes through the packet's write method and decodes with its buffer constructor, so both
 * share one field order.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortalTransitPayload(PortalTransitPacket packet) implements CustomPacketPayload {
    public static final Type<PortalTransitPayload> ID = new Type<>(PortalTransitPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalTransitPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new PortalTransitPayload(new PortalTransitPacket(buffer)));

    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
