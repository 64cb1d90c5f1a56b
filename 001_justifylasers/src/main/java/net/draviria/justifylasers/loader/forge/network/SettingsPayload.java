/*
 * Wraps a LaserSettingsPacket as a custom payload. Its type ID is built here from the
 * emitter_setting path rather than taken from the packet, and the codec delegates to the packet's
 * write method and buffer constructor.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SettingsPayload(LaserSettingsPacket packet) implements CustomPacketPayload {
    public static final Type<SettingsPayload> ID = new Type<>(JustifyLasers.id("emitter_setting"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SettingsPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new SettingsPayload(new LaserSettingsPacket(buffer)));

    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
