/*
 * Wraps a RailWatchPacket as a custom payload keyed by the packet's ID. Encoding and decoding go
 * through the packet's write method and buffer constructor, so its 256-entry limit also applies
 * here.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RailWatchPayload(RailWatchPacket packet) implements CustomPacketPayload {
    public static final Type<RailWatchPayload> ID = new Type<>(RailWatchPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RailWatchPayload> CODEC =
            StreamCodec.ofMember((v, b) -> v.packet.write(b), b -> new RailWatchPayload(new RailWatchPacket(b)));
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
