/*
 * Adapts GelInputPacket to a NeoForge custom payload whose type is the packet's own identifier.
 * The codec encodes with the packet's write method and decodes by building a packet from the
 * buffer.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GelInputPayload(GelInputPacket packet) implements CustomPacketPayload {
    public static final Type<GelInputPayload> ID = new Type<>(GelInputPacket.ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, GelInputPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new GelInputPayload(new GelInputPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
