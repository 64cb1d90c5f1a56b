/*
 * Lets GelPacket travel as a NeoForge custom payload under the packet's identifier. Decoding goes
 * through the packet's buffer constructor, so its size and splash checks run on every received
 * payload.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GelPayload(GelPacket packet) implements CustomPacketPayload {
    public static final Type<GelPayload> ID = new Type<>(GelPacket.ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, GelPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new GelPayload(new GelPacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
