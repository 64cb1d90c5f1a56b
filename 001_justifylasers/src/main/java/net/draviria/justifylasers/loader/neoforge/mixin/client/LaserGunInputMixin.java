/*
 * Reroutes vanilla mouse actions while the mod's held tools are in hand. Each handler checks tag
 * tools first, then portal tools, then the saber, mirror or laser gun as relevant. The checks
 * decide whether vanilla's block picking, attacking, mining or item use is cancelled, replaced or
 * left to run.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.client.LaserGunControls;
import net.draviria.justifylasers.loader.neoforge.client.MirrorControls;
import net.draviria.justifylasers.loader.neoforge.client.PortalControls;
import net.draviria.justifylasers.loader.neoforge.client.SaberControls;
import net.draviria.justifylasers.loader.neoforge.client.TagControls;
import net.draviria.justifylasers.loader.neoforge.item.LaserGunItem;
import net.draviria.justifylasers.loader.neoforge.laser.WeaponHands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class LaserGunInputMixin {
    /**
     * Middle-click becomes a zoom toggle. When both tag and portal controls report a hand, only
     * the tag zoom toggles. With neither, vanilla block picking runs.
     */
    @Inject(method = "pickBlockOrEntity", at = @At("HEAD"), cancellable = true)
    private void justifylasers$portalZoom(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (TagControls.hand(client) != null) { TagControls.toggleZoom(client); ci.cancel(); return;
        }
        if (PortalControls.hand(client) == null) return;
        PortalControls.toggleZoom(client); ci.cancel();
    }

    /**
     * Returning false at HEAD skips the vanilla attack for tag, portal, saber and laser gun
     * holders. The saber performs its own attack with false as the flag, while the right-click
     * path below passes true.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void justifylasers$noMelee(CallbackInfoReturnable<Boolean> ci) {
        if (TagControls.hand(Minecraft.getInstance()) != null) {
            ci.setReturnValue(false); return;
        }
        if (PortalControls.hand(Minecraft.getInstance()) != null) {
            ci.setReturnValue(false); return;
        }
        if (SaberControls.held(Minecraft.getInstance())) {
            SaberControls.attack(Minecraft.getInstance(), false); ci.setReturnValue(false); return;
        }
        if (LaserGunControls.hand(Minecraft.getInstance()) != null) ci.setReturnValue(false);
    }

    /**
     * Mining is cancelled for any of the four tools. The checks are not exclusive, so several may
     * cancel the same call, with the same effect.
     */
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void justifylasers$noMining(boolean breaking, CallbackInfo ci) {
        if (TagControls.hand(Minecraft.getInstance()) != null) ci.cancel();
        if (PortalControls.hand(Minecraft.getInstance()) != null) ci.cancel();
        if (SaberControls.held(Minecraft.getInstance())) ci.cancel();
        if (LaserGunControls.hand(Minecraft.getInstance()) != null) ci.cancel();
    }

    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void justifylasers$aimInsteadOfUse(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (TagControls.hand(client) != null) {
            // Tag and portal tools still let vanilla use the item when PortalControls reports a
            // pedestal target; otherwise the use is cancelled.
            if (!PortalControls.pedestalTarget(client)) ci.cancel();
            return;
        }
        if (PortalControls.hand(client) != null) {
            if (!PortalControls.pedestalTarget(client)) ci.cancel(); return;
        }
        // A mirror interaction that begins consumes the click before any weapon logic runs.
        if (MirrorControls.begin(client)) { ci.cancel(); return; }
        // With weapons in both hands, right-click becomes a saber attack with the flag set to
        // true.
        if (WeaponHands.dual(client.player)) {
            SaberControls.attack(client, true); ci.cancel(); return;
        }
        // A laser gun cancels use only when the player is neither sneaking nor mounting. Either
        // condition lets vanilla use the item normally.
        if (LaserGunControls.hand(client) != null && !client.player.isShiftKeyDown()
                && !LaserGunControls.mounting(client)) ci.cancel();
    }

    /** Releases the used item unless a laser gun is being held down to fire. */
    private void justifylasers$keepFireHeld(MultiPlayerGameMode manager, Player player) {
        // The item is released when it is not a laser gun, or when it is one but LaserGunControls
        // reports no firing.
        if (!(player.getUseItem().getItem() instanceof LaserGunItem)
                || !LaserGunControls.firing(Minecraft.getInstance())) manager.releaseUsingItem(player);
    }
}
