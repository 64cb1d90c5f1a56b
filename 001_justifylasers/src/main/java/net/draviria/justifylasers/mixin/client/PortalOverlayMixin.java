/*
 * Suppresses the first-person effects that a solid block at the eyes would trigger while
 * PortalNetwork reports that the player occupies a portal opening. Both hooks run at the head of
 * their target and use the same occupiesOpening check. One reports that no block is blocking the
 * view, and the other cancels the block sprite submission.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.portal.PortalNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ScreenEffectRenderer.class)
public abstract class PortalOverlayMixin {
    /** Prevent the first-person overlay from covering the portal opening. */
    @Inject(method = "getViewBlockingState", at = @At("HEAD"), cancellable = true)
    private static void justifylasers$openAperture(Player player, CallbackInfoReturnable<BlockState> ci) {
        // Returning null in place of a block state tells the caller that no block is blocking the
        // view, so no in-wall overlay is chosen for this frame.
        if (PortalNetwork.occupiesOpening(player)) ci.setReturnValue(null);
    }

    /** Skip the block sprite overlay while the player is inside an opening. */
    @Inject(method = "submitBlockSprite", at = @At("HEAD"), cancellable = true)
    private static void justifylasers$skipPortalSupportOverlay(CallbackInfo ci) {
        // The sprite hook gets no player argument, so it reads the client's local player instead.
        // That player is null while no world is joined, which is why it is checked before the
        // opening test.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && PortalNetwork.occupiesOpening(player)) ci.cancel();
    }
}
