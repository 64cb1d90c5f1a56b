// Stand-in for Fabric API's screen handler hook on the server: an extended menu's opening data goes out with its open-screen packet.
package net.fabricmc.fabric.mixin.screenhandler;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.fabricmc.fabric.impl.screenhandler.ExtendedOpenScreenPacket;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerMixin {
    @WrapOperation(method = "openMenu", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/network/ServerGamePacketListenerImpl;send(Lnet/minecraft/network/protocol/Packet;)V"))
    private void fabric$sendOpeningData(ServerGamePacketListenerImpl connection, Packet<?> packet, Operation<Void> send,
            @Local(argsOnly = true) MenuProvider provider) {
        if (packet instanceof ClientboundOpenScreenPacket open && open.getType() instanceof ExtendedScreenHandlerType<?, ?> type
                && provider instanceof ExtendedScreenHandlerFactory<?> factory) {
            ServerPlayer player = (ServerPlayer) (Object) this;
            // Fabric API sends an extended menu's opening data in a custom payload; this stub
            // instead sends the vanilla open-screen packet subclassed, with the encoded data
            // inside.
            packet = ExtendedOpenScreenPacket.write(open, type, factory.getScreenOpeningData(player), player.registryAccess());
        }
        send.call(connection, packet);
    }
}
