/*
 * Wraps a PortalStatePacket as a network payload under the packet's identifier.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortalStatePayload(PortalStatePacket packet) implements CustomPacketPayload {
    public static final Type<PortalStatePayload> ID = new Type<>(PortalStatePacket.ID);
    /**
     * Decoding runs the packet's buffer constructor, so its count checks apply and an oversized
     * snapshot fails with IllegalArgumentException during decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalStatePayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new PortalStatePayload(new PortalStatePacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
