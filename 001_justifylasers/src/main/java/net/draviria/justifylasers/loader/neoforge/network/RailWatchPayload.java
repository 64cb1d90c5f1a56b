/*
 * Wraps RailWatchPacket as a custom payload under the packet's identifier. CODEC hands both
 * directions to the packet, so the packet's 256-root check also runs whenever this payload is
 * decoded.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RailWatchPayload(RailWatchPacket packet) implements CustomPacketPayload {
    public static final Type<RailWatchPayload> ID = new Type<>(RailWatchPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, RailWatchPayload> CODEC = StreamCodec.ofMember((v, b) -> v.packet.write(b), b -> new RailWatchPayload(new RailWatchPacket(b)));
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
