/*
 * Wraps the faith launch record in a custom payload keyed by that record's identifier. The stream
 * codec forwards to the record's write method and to its buffer constructor.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FaithLaunchPayload(FaithLaunchPacket packet) implements CustomPacketPayload {
    public static final Type<FaithLaunchPayload> ID = new Type<>(FaithLaunchPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, FaithLaunchPayload> CODEC = StreamCodec.ofMember(
            (FaithLaunchPayload v, RegistryFriendlyByteBuf b) -> v.packet.write(b),
            b -> new FaithLaunchPayload(new FaithLaunchPacket(b)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
