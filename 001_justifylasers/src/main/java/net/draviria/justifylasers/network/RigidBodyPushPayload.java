/*
 * Wraps RigidBodyPushPacket as a custom payload. The codec delegates to the packet's write method
 * and buffer constructor, and the type reuses the packet's identifier.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RigidBodyPushPayload(RigidBodyPushPacket packet) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<RigidBodyPushPayload> ID = new Type<>(RigidBodyPushPacket.ID);
	public static final StreamCodec<RegistryFriendlyByteBuf, RigidBodyPushPayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new RigidBodyPushPayload(new RigidBodyPushPacket(buffer)));
	public Type<? extends CustomPacketPayload> type() { return ID; }
}
