/*
 * Wraps a GelPacket as a custom payload; the stream codec encodes with GelPacket.write and decodes
 * with the buffer constructor, so the packet's size limits and splash validation run on receipt.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record GelPayload(GelPacket packet) implements CustomPacketPayload {
   public static final Type<GelPayload> ID = new Type<>(GelPacket.ID);
   public static final StreamCodec<RegistryFriendlyByteBuf, GelPayload> CODEC = StreamCodec.ofMember((v, b) -> v.packet.write(b), b -> new GelPayload(new GelPacket(b)));

   @Override
   public Type<? extends CustomPacketPayload> type() {
      return ID;
   }
}
