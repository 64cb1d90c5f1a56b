package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.client.LaserGunControls;
import net.draviria.justifylasers.loader.forge.client.MirrorControls;
import net.draviria.justifylasers.loader.forge.client.PortalControls;
import net.draviria.justifylasers.loader.forge.client.SaberControls;
import net.draviria.justifylasers.loader.forge.client.TagControls;
import net.draviria.justifylasers.loader.forge.item.LaserGunItem;
import net.draviria.justifylasers.loader.forge.laser.WeaponHands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// cancels the vanilla attack, mining and use-item paths while the mod's weapons are held
@Mixin(Minecraft.class)
public abstract class LaserGunInputMixin {
    // pick block toggles the scope: tag gun first, then the portal gun; otherwise vanilla pick block
    @Inject(method = "pickBlock()V", at = @At("HEAD"), cancellable = true)
    private void justifylasers$portalZoom(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // Only one zoom toggles per press. If neither gun is held, vanilla pick block runs.
        if (TagControls.hand(client) != null) {
            TagControls.toggleZoom(client);
            ci.cancel();
        } else if (PortalControls.hand(client) != null) {
            PortalControls.toggleZoom(client);
            ci.cancel();
        }
    }

    // left click never melees with the mod's weapons
    @Inject(method = "startAttack()Z", at = @At("HEAD"), cancellable = true)
    private void justifylasers$noMelee(CallbackInfoReturnable<Boolean> ci) {
        if (TagControls.hand(Minecraft.getInstance()) != null) ci.setReturnValue(false);
        else if (PortalControls.hand(Minecraft.getInstance()) != null) ci.setReturnValue(false);
        else if (SaberControls.held(Minecraft.getInstance())) {
            // The saber attacks through SaberControls instead of vanilla melee.
            SaberControls.attack(Minecraft.getInstance(), false);
            ci.setReturnValue(false);
        }
        else if (LaserGunControls.hand(Minecraft.getInstance()) != null) ci.setReturnValue(false);
    }

    // no block breaking while the mod's weapons are held
    @Inject(method = "continueAttack(Z)V", at = @At("HEAD"), cancellable = true)
    private void justifylasers$noMining(boolean breaking, CallbackInfo ci) {
        // The checks are independent, and any single match stops the vanilla mining tick.
        if (TagControls.hand(Minecraft.getInstance()) != null) ci.cancel();
        if (PortalControls.hand(Minecraft.getInstance()) != null) ci.cancel();
        if (SaberControls.held(Minecraft.getInstance())) ci.cancel();
        if (LaserGunControls.hand(Minecraft.getInstance()) != null) ci.cancel();
    }

    // tag and portal guns only let the right click through onto a pedestal
    @Inject(method = "startUseItem()V", at = @At("HEAD"), cancellable = true)
    private void justifylasers$aimInsteadOfUse(CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        if (TagControls.hand(client) != null) {
            // A right click on a pedestal still reaches vanilla use, so pedestal interaction works
            // with either gun.
            if (!PortalControls.pedestalTarget(client)) ci.cancel();
        } else if (PortalControls.hand(client) != null) {
            if (!PortalControls.pedestalTarget(client)) ci.cancel();
        }
        // mirror handling takes the right click
        else if (MirrorControls.begin(client)) ci.cancel();
        // dual wield: the right click is a saber attack
        else if (WeaponHands.dual(client.player)) {
            SaberControls.attack(client, true);
            ci.cancel();
        }
        // laser gun: vanilla use only while sneaking or mounting
        else if (LaserGunControls.hand(client) != null && !client.player.isShiftKeyDown()
                && !LaserGunControls.mounting(client)) ci.cancel();
    }

    // releases the used item unless a laser gun is still firing
    private void justifylasers$keepFireHeld(MultiPlayerGameMode manager, Player player) {
        // Vanilla releases the item when use stops, but a laser gun that is still firing keeps its
        // use going.
        if (!(player.getUseItem().getItem() instanceof LaserGunItem) || !LaserGunControls.firing(Minecraft.getInstance())) {
            manager.releaseUsingItem(player);
        }
    }
}
