/*
 * Wraps a MirrorAimPacket as a network payload, reusing that packet's identifier and byte layout.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record MirrorAimPayload(MirrorAimPacket packet) implements CustomPacketPayload {
    public static final Type<MirrorAimPayload> ID = new Type<>(MirrorAimPacket.ID);
    /**
     * The codec has no format of its own: MirrorAimPacket's write and buffer constructor define
     * the bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MirrorAimPayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer),buffer -> new MirrorAimPayload(new MirrorAimPacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
