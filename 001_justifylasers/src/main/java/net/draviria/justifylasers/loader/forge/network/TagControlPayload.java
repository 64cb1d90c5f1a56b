/*
 * Wraps a TagControlPacket as a custom payload under the packet's ID. The codec delegates to the
 * packet's write method and buffer constructor, which carry the hand and action as enums.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record TagControlPayload(TagControlPacket packet) implements CustomPacketPayload {
    public static final Type<TagControlPayload> ID = new Type<>(TagControlPacket.ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, TagControlPayload> CODEC =
            StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer), buffer -> new TagControlPayload(new TagControlPacket(buffer)));

    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }
}
