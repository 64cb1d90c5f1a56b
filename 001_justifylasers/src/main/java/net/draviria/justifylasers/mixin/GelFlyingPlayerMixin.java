/*
 * Runs the gel finishing step at the end of a player's travel, but only while the player is
 * flying.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.gel.GelMotion;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class GelFlyingPlayerMixin {
    @Inject(method = "travel", at = @At("RETURN"))
    private void justifylasers$flyingRepulsion(Vec3 input, CallbackInfo ci) {
        Player player = (Player) (Object) this;
        // The flying ability is read when travel returns, so finishing runs only in ticks where
        // flying is still set at that point.
        if (player.getAbilities().flying) GelMotion.finish(player);
    }
}
