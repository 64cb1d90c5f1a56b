/*
 * Wraps SaberStatePacket as a custom payload. The payload type is taken from the packet's
 * identifier, and CODEC delegates writing to the packet's write method and reading to its buffer
 * constructor, keeping the byte layout defined in one place.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaberStatePayload(SaberStatePacket packet)
    implements CustomPacketPayload
{
    public static final Type<SaberStatePayload> ID = new Type<>(SaberStatePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SaberStatePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer),
                    buffer -> new SaberStatePayload(new SaberStatePacket(buffer)));

    /** Returns this packet's stable network identifier. */
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
