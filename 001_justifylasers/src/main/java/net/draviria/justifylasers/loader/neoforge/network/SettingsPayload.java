/*
 * Wraps LaserSettingsPacket as a custom payload. Unlike the sibling payloads, it builds its
 * identifier here rather than taking it from the packet. CODEC encodes through the packet's write
 * method and decodes through its buffer constructor.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SettingsPayload(LaserSettingsPacket packet)
        implements CustomPacketPayload {
    /**
     * The identifier is created in this class, so any code that refers to this channel must use
     * SettingsPayload.ID.
     */
    public static final Type<SettingsPayload> ID =
            new Type<>(JustifyLasers.id("emitter_setting"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SettingsPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer),
                    buffer -> new SettingsPayload(new LaserSettingsPacket(buffer)));

    /** Returns the stable packet identifier. */
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
