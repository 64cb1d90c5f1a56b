/*
 * Wraps a ChamberMusicPacket as a custom payload typed by the packet's id. The codec defers to the
 * packet's write method and buffer constructor, so any change to the wire format belongs in the
 * packet.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ChamberMusicPayload(ChamberMusicPacket packet) implements CustomPacketPayload {
	public static final Type<ChamberMusicPayload> ID = new Type<>(ChamberMusicPacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, ChamberMusicPayload> CODEC = StreamCodec.ofMember(
			(value, buffer) -> value.packet.write(buffer),
			buffer -> new ChamberMusicPayload(new ChamberMusicPacket(buffer)));

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
