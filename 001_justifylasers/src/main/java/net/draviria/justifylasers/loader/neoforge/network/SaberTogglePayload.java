/*
 * Wraps the empty SaberTogglePacket as a custom payload under the packet's identifier. CODEC still
 * routes through the packet's write and buffer constructor, which write and read nothing, so the
 * payload body is empty.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaberTogglePayload(SaberTogglePacket packet) implements CustomPacketPayload {
    public static final Type<SaberTogglePayload> ID = new Type<>(SaberTogglePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SaberTogglePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer),
                    buffer -> new SaberTogglePayload(new SaberTogglePacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
