/*
 * Reroutes the client's mouse-button actions while the mod's gadgets are held. Pick-block toggles
 * zoom, checking the tag gun before the portal gun. Attack and continued attack are suppressed for
 * tag guns, portal guns, sabers and laser guns, and a saber attack is forwarded to SaberControls.
 * Use is cancelled in favour of aiming except in the listed cases. When a laser gun is firing,
 * vanilla's release of the used item is skipped. Each handler checks tag guns before portal guns,
 * so a tag gun takes precedence when both match.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.client.LaserGunControls;
import net.draviria.justifylasers.client.MirrorControls;
import net.draviria.justifylasers.client.PortalControls;
import net.draviria.justifylasers.client.SaberControls;
import net.draviria.justifylasers.client.TagControls;
import net.draviria.justifylasers.item.LaserGunItem;
import net.draviria.justifylasers.laser.WeaponHands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class LaserGunInputMixin {
    @Inject(method = "pickBlockOrEntity", at = @At("HEAD"), cancellable = true)
    private void justifylasers$portalZoom(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // The tag gun is checked first, so while one is held the portal zoom is never toggled.
        if (TagControls.hand(client) != null) {
            TagControls.toggleZoom(client);
            ci.cancel();
            return;
        }
        if (PortalControls.hand(client) == null) return;
        PortalControls.toggleZoom(client);
        ci.cancel();
    }

    /**
     * Setting false as the return value reports that no attack took place. The saber branch sends
     * its own attack first.
     */
    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void justifylasers$noMelee(CallbackInfoReturnable<Boolean> ci) {
        if (TagControls.hand(Minecraft.getInstance()) != null) {
            ci.setReturnValue(false);
            return;
        }
        if (PortalControls.hand(Minecraft.getInstance()) != null) {
            ci.setReturnValue(false);
            return;
        }
        if (SaberControls.held(Minecraft.getInstance())) {
            // The use handler calls the same method with true when WeaponHands.dual holds, so the
            // flag separates the two buttons.
            SaberControls.attack(Minecraft.getInstance(), false);
            ci.setReturnValue(false);
            return;
        }

        if (LaserGunControls.hand(Minecraft.getInstance()) != null) {
            ci.setReturnValue(false);
        }
    }

    /**
     * Cancelling continueAttack stops the held-button attack and mining for any of the four gadget
     * checks.
     */
    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void justifylasers$noMining(boolean breaking, CallbackInfo ci) {
        if (TagControls.hand(Minecraft.getInstance()) != null) {
            ci.cancel();
        }
        if (PortalControls.hand(Minecraft.getInstance()) != null) {
            ci.cancel();
        }
        if (SaberControls.held(Minecraft.getInstance())) {
            ci.cancel();
        }

        if (LaserGunControls.hand(Minecraft.getInstance()) != null) {
            ci.cancel();
        }
    }

    /**
     * Order matters here. Tag and portal guns let vanilla use proceed only on a pedestal target. A
     * mirror interaction that begins consumes the click. Dual weapons turn use into a saber
     * attack. A laser gun blocks use unless the player sneaks or LaserGunControls.mounting is
     * true.
     */
    @Inject(method = "startUseItem", at = @At("HEAD"), cancellable = true)
    private void justifylasers$aimInsteadOfUse(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (TagControls.hand(client) != null) {
            // Both gun kinds share the PortalControls.pedestalTarget test. A true result leaves
            // vanilla's use untouched.
            if (!PortalControls.pedestalTarget(client)) ci.cancel();
            return;
        }
        if (PortalControls.hand(client) != null) {
            if (!PortalControls.pedestalTarget(client)) ci.cancel();
            return;
        }
        if (MirrorControls.begin(client)) {
            ci.cancel();
            return;
        }
        if (WeaponHands.dual(client.player)) {
            SaberControls.attack(client, true);
            ci.cancel();
            return;
        }

        if (LaserGunControls.hand(client) != null && !client.player.isShiftKeyDown()
                && !LaserGunControls.mounting(client)) {
            ci.cancel();
        }
    }

    // Releases the used item unless a laser gun is being fired.
    @Redirect(method = "handleKeybinds", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;releaseUsingItem(Lnet/minecraft/world/entity/player/Player;)V"))
    private void justifylasers$keepFireHeld(
            MultiPlayerGameMode manager, Player player
    ) {
        // The item is kept in use only when both conditions hold. For example, a laser gun in use
        // while firing is false is still released, as is any other used item.
        if (!(player.getUseItem().getItem() instanceof LaserGunItem)
                || !LaserGunControls.firing(Minecraft.getInstance())) {
            manager.releaseUsingItem(player);
        }
    }
}
