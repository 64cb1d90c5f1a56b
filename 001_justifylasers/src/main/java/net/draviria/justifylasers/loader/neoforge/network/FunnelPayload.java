/*
 * Wraps a FunnelPacket as a NeoForge custom payload. The payload type reuses the packet's
 * identifier, and the codec encodes through the packet's write method and decodes through its
 * buffer constructor.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FunnelPayload(FunnelPacket packet) implements CustomPacketPayload {
    public static final Type<FunnelPayload> ID = new Type<>(FunnelPacket.ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, FunnelPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new FunnelPayload(new FunnelPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
