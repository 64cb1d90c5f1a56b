/*
 * Wraps a SaberStatePacket as a custom payload under the packet's ID. The codec sends encoding to
 * the packet's write method and decoding to its buffer constructor.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaberStatePayload(SaberStatePacket packet) implements CustomPacketPayload {
    public static final Type<SaberStatePayload> ID = new Type<>(SaberStatePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SaberStatePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new SaberStatePayload(new SaberStatePacket(buffer)));

    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
