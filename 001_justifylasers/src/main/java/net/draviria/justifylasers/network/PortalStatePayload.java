/*
 * Wraps a PortalStatePacket as a custom payload. The codec hands writing to the packet's write
 * method and reading to its buffer constructor, so the packet's size caps apply on decode. The
 * payload type reuses the packet's identifier.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortalStatePayload(PortalStatePacket packet) implements CustomPacketPayload {
    public static final Type<PortalStatePayload> ID = new Type<>(PortalStatePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalStatePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer),
                    buffer -> new PortalStatePayload(new PortalStatePacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
