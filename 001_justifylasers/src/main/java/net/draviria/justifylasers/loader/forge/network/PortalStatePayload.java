/*
 * Carries a portal state snapshot as a custom payload under the packet's identifier. The codec
 * writes through the packet and decodes by building it from the buffer, which applies its size
 * checks.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record PortalStatePayload(PortalStatePacket packet) implements CustomPacketPayload {
    public static final Type<PortalStatePayload> ID = new Type<>(PortalStatePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalStatePayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer),
            buffer -> new PortalStatePayload(new PortalStatePacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
