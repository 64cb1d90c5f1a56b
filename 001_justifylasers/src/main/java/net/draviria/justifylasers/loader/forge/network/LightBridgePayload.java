/*
 * Adapts LightBridgePacket to the custom payload system, reusing the packet's id as the payload
 * type and routing encoding and decoding through the packet's write method and buffer constructor.
 */
package net.draviria.justifylasers.loader.forge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LightBridgePayload(LightBridgePacket packet) implements CustomPacketPayload {
   public static final Type<LightBridgePayload> ID = new Type<>(LightBridgePacket.ID);
   public static final StreamCodec<RegistryFriendlyByteBuf, LightBridgePayload> CODEC = StreamCodec.ofMember((value, buffer) -> value.packet.write(buffer),
      buffer -> new LightBridgePayload(new LightBridgePacket(buffer))
   );

   @Override
   public Type<? extends CustomPacketPayload> type() {
      return ID;
   }
}
