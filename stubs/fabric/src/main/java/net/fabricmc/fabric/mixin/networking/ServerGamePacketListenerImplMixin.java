// Stand-in for Fabric API's networking hook on the server: custom payloads from a client go to the server receivers.
package net.fabricmc.fabric.mixin.networking;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerImplMixin {
    @Inject(method = "handleCustomPayload", at = @At("HEAD"))
    private void fabric$receive(ServerboundCustomPayloadPacket packet, CallbackInfo info) {
        ServerPlayNetworking.receive(((ServerGamePacketListenerImpl) (Object) this).player, packet.payload());
    }
}
