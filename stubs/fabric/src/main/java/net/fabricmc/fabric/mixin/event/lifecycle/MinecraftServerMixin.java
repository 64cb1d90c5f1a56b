// Stand-in for Fabric API's server tick hooks: fires ServerTickEvents.END_WORLD_TICK after each level's tick in the stand-in server's own tick.
package net.fabricmc.fabric.mixin.event.lifecycle;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import java.util.function.BooleanSupplier;

@Mixin(MinecraftServer.class)
abstract class MinecraftServerMixin {
    @WrapOperation(method = "tickChildren",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;tick(Ljava/util/function/BooleanSupplier;)V"))
    private void fabric$endWorldTick(ServerLevel level, BooleanSupplier hasTimeLeft, Operation<Void> tick) {
        tick.call(level, hasTimeLeft);
        ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(level);
    }
}
