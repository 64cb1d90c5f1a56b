/*
 * Wraps a LaserGunControlPacket as a custom payload under the packet's identifier. The codec calls
 * the packet's write method and buffer constructor, so the byte layout is defined only by that
 * packet.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GunControlPayload(LaserGunControlPacket packet) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<GunControlPayload> ID = new Type<>(LaserGunControlPacket.ID);

	public static final StreamCodec<RegistryFriendlyByteBuf, GunControlPayload> CODEC = StreamCodec.ofMember((value, buf) -> value.packet.write(buf), buf -> new GunControlPayload(new LaserGunControlPacket(buf)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
