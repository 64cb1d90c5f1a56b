/*
 * Wraps LaserSettingsPacket as a custom payload registered under its own emitter_setting
 * identifier. Encoding and decoding delegate to the packet's write method and buffer constructor.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SettingsPayload(LaserSettingsPacket packet) implements CustomPacketPayload {
	public static final Type<SettingsPayload> ID = new Type<>(JustifyLasers.id("emitter_setting"));
	public static final StreamCodec<RegistryFriendlyByteBuf, SettingsPayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new SettingsPayload(new LaserSettingsPacket(buffer)));
	public Type<? extends CustomPacketPayload> type() { return ID; }
}
