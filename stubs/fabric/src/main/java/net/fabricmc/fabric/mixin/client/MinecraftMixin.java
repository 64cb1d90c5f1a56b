// Stand-in for Fabric API's client hooks: fires ClientTickEvents.END_CLIENT_TICK after each tick of the stand-in client and ClientPlayConnectionEvents.DISCONNECT when it leaves its level.
package net.fabricmc.fabric.mixin.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void fabric$endClientTick(CallbackInfo info) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick((Minecraft) (Object) this);
    }

    /**
     * Fabric API fires DISCONNECT when the connection's handler closes; this stub fires it on
     * entering Minecraft.disconnect, and only while a local player exists.
     */
    @Inject(method = "disconnect(Lnet/minecraft/client/gui/screens/Screen;Z)V", at = @At("HEAD"))
    private void fabric$disconnect(Screen next, boolean keepResourcePacks, CallbackInfo info) {
        Minecraft client = (Minecraft) (Object) this;
        if (client.player != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.player.connection, client);
        }
    }
}
