/*
 * Wraps RailWatchPacket as a custom payload. Its codec delegates to the packet's write and buffer
 * constructor, and its type reuses the packet's identifier.
 */
package net.draviria.justifylasers.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record RailWatchPayload(RailWatchPacket packet) implements CustomPacketPayload { public static final Type<RailWatchPayload> ID = new Type<>(RailWatchPacket.ID); public static final StreamCodec<RegistryFriendlyByteBuf, RailWatchPayload> CODEC = StreamCodec.ofMember((v,b)->v.packet.write(b), b->new RailWatchPayload(new RailWatchPacket(b))); public Type<? extends CustomPacketPayload> type(){return ID;} }
