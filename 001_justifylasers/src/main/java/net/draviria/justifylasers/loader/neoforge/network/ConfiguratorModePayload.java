/*
 * Wraps a ConfiguratorModePacket as a custom payload. The codec hands encoding to the packet's
 * write method and decoding to its buffer constructor, and the type reuses the packet's
 * identifier.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ConfiguratorModePayload(ConfiguratorModePacket packet) implements CustomPacketPayload {
    public static final Type<ConfiguratorModePayload> ID = new Type<>(ConfiguratorModePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfiguratorModePayload> CODEC = StreamCodec.ofMember(
            (value, buffer) -> value.packet.write(buffer),
            buffer -> new ConfiguratorModePayload(new ConfiguratorModePacket(buffer)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
