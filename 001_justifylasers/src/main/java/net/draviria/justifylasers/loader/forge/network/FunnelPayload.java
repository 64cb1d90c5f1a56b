/*
 * Wraps a FunnelPacket as a custom network payload whose type id reuses the packet's own id, so
 * encoding and decoding go through FunnelPacket's write method and its buffer constructor.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record FunnelPayload(FunnelPacket packet) implements CustomPacketPayload {
   public static final Type<FunnelPayload> ID = new Type<>(FunnelPacket.ID);
   public static final StreamCodec<RegistryFriendlyByteBuf, FunnelPayload> CODEC = StreamCodec.ofMember((v, b) -> v.packet.write(b), b -> new FunnelPayload(new FunnelPacket(b)));

   @Override
   public Type<? extends CustomPacketPayload> type() {
      return ID;
   }
}
