// Stand-in for Fabric API's networking hook on the client: custom payloads from the server go to the client receivers.
package net.fabricmc.fabric.mixin.networking.client;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
abstract class ClientPacketListenerMixin {
    @Inject(method = "handleCustomPayload", at = @At("HEAD"))
    private void fabric$receive(ClientboundCustomPayloadPacket packet, CallbackInfo info) {
        ClientPlayNetworking.receive(packet.payload(), ((ClientPacketListener) (Object) this).getLevel().registryAccess());
    }
}
