/*
 * Wraps the field-less SaberTogglePacket as a custom payload under the packet's ID. Since the
 * packet writes and reads nothing, the payload body is empty and only its type identifies it.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SaberTogglePayload(SaberTogglePacket packet) implements CustomPacketPayload {
    public static final Type<SaberTogglePayload> ID = new Type<>(SaberTogglePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SaberTogglePayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new SaberTogglePayload(new SaberTogglePacket(buffer)));

    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
