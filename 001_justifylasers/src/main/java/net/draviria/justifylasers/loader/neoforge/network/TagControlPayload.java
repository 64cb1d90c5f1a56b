/*
 * Wraps TagControlPacket as a custom payload under the packet's identifier. CODEC delegates to the
 * packet's write and buffer constructor, so its null checks also apply on decode.
 */
package net.draviria.justifylasers.loader.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TagControlPayload(TagControlPacket packet) implements CustomPacketPayload {
    public static final Type<TagControlPayload> ID = new Type<>(TagControlPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, TagControlPayload> CODEC = StreamCodec.ofMember((v, b) -> v.packet.write(b), b -> new TagControlPayload(new TagControlPacket(b)));
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
