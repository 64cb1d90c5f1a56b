/*
 * Exposes the configurator mode record as a custom payload so it can be registered and sent. The
 * codec hands writing and reading to the record itself, keeping the byte order defined in one
 * spot.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ConfiguratorModePayload(ConfiguratorModePacket packet) implements CustomPacketPayload {
    public static final Type<ConfiguratorModePayload> ID = new Type<>(ConfiguratorModePacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, ConfiguratorModePayload> CODEC = StreamCodec.ofMember(
            (ConfiguratorModePayload value, RegistryFriendlyByteBuf buffer) -> value.packet.write(buffer),
            buffer -> new ConfiguratorModePayload(new ConfiguratorModePacket(buffer)));
    @Override public Type<? extends CustomPacketPayload> type() { return ID; }
}
