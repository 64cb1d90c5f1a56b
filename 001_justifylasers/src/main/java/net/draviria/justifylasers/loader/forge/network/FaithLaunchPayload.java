/*
 * Wraps a FaithLaunchPacket as a custom payload typed by the packet's id. The codec calls the
 * packet's write method and buffer constructor, so decoded payloads pass the same trajectory
 * check.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FaithLaunchPayload(FaithLaunchPacket packet) implements CustomPacketPayload {
	public static final Type<FaithLaunchPayload> ID = new Type<>(FaithLaunchPacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, FaithLaunchPayload> CODEC = StreamCodec.ofMember(
			(v, b) -> v.packet.write(b), b -> new FaithLaunchPayload(new FaithLaunchPacket(b)));
	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}
