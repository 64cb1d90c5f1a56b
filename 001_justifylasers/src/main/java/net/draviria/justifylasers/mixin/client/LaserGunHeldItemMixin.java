/*
 * Changes the first-person held-item renderer for the mod's gadgets. On each tick, while a portal
 * or tag gun stays in the same hand, the renderer's cached main-hand and off-hand stacks are
 * pointed at the player's live stacks. Every arm draw is intercepted. The renderGun logic runs
 * inside ModelDrawSource.capture, and whatever it drew is submitted to the collector. renderGun
 * decides for each hand whether a custom renderer draws the stack, the arm is hidden, or vanilla
 * draws it; the first two cancel the callback.
 */
package net.draviria.justifylasers.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.client.render.LaserGunRenderer;
import net.draviria.justifylasers.client.render.LaserSaberRenderer;
import net.draviria.justifylasers.client.render.ModelDrawSource;
import net.draviria.justifylasers.client.render.PortalGunRenderer;
import net.draviria.justifylasers.client.render.TabletRenderer;
import net.draviria.justifylasers.client.render.TagGunRenderer;
import net.draviria.justifylasers.client.screen.TabletScreen;
import net.draviria.justifylasers.item.ExtraterrestrialTabletItem;
import net.draviria.justifylasers.item.LaserGunItem;
import net.draviria.justifylasers.item.LaserSaberItem;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandRenderer.class)
public abstract class LaserGunHeldItemMixin {
    /**
     * The renderer's cached main-hand stack, which the tick hook may replace with the player's
     * live stack of the same item.
     */
    @Shadow private ItemStack mainHandItem;
    @Shadow private ItemStack offHandItem;
    /**
     * Hotbar slot seen on the previous tick. It starts at -1, which no real slot equals, so the
     * first tick never refreshes the main hand.
     */
    @Unique private int justifylasers$lastSelectedSlot = -1;

    @Inject(method = "tick", at = @At("HEAD"))
    private void justifylasers$keepPortalEquipped(CallbackInfo ci) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return;
        int slot = player.getInventory().getSelectedSlot();
        // Only keep the stack in hand while the same slot is held and the actual stack is still
        // the same kind of gun.
        if (slot == this.justifylasers$lastSelectedSlot
                && (this.mainHandItem.getItem() instanceof PortalGunItem
                        || this.mainHandItem.getItem() instanceof TagGunItem)
                && player.getMainHandItem().getItem() == this.mainHandItem.getItem()) {
            // Same slot and same item, so the cached reference becomes the live stack before the
            // rest of vanilla's tick compares the two.
            this.mainHandItem = player.getMainHandItem();
        }
        // The off hand has no selected slot to track, so only the gun type and item identity are
        // checked.
        if ((this.offHandItem.getItem() instanceof PortalGunItem
                        || this.offHandItem.getItem() instanceof TagGunItem)
                && player.getOffhandItem().getItem() == this.offHandItem.getItem()) {
            this.offHandItem = player.getOffhandItem();
        }
        // This is recorded after both checks, so after a slot change the main-hand refresh is
        // skipped for exactly one tick.
        this.justifylasers$lastSelectedSlot = slot;
    }

    /**
     * Runs at the head of every arm draw. renderGun draws into a capturing ModelDrawSource, then
     * the snapshot is submitted with a new PoseStack rather than the matrices argument. If
     * renderGun did not cancel, vanilla still draws the arm afterwards.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void justifylasers$submitGun(
            AbstractClientPlayer player,
            float delta,
            float pitch,
            InteractionHand hand,
            float swing,
            ItemStack stack,
            float equip,
            PoseStack matrices,
            SubmitNodeCollector collector,
            int light,
            CallbackInfo ci
    ) {
        ModelDrawSource.Snapshot geometry = ModelDrawSource.capture(consumers -> justifylasers$renderGun(
                player, delta, pitch, hand, swing, stack, equip, matrices, consumers, light, ci));
        geometry.submit(new PoseStack(), collector);
    }

    /**
     * Checks run in priority order: tablet visibility, then tablet, saber, tag gun, portal gun,
     * staff saber and laser gun. A branch that draws or hides the arm cancels the vanilla call. If
     * no branch matches, ci is left alone and vanilla renders this hand normally.
     */
    @Unique
    private void justifylasers$renderGun(
            AbstractClientPlayer player,
            float delta,
            float pitch,
            InteractionHand hand,
            float swing,
            ItemStack stack,
            float equip,
            PoseStack matrices,
            ModelDrawSource consumers,
            int light,
            CallbackInfo ci
    ) {
        // While a tablet is in use, only the hand holding it is drawn.
        Screen currentScreen = Minecraft.getInstance().gui.screen();
        if (currentScreen instanceof TabletScreen screen) {
            // Tablet slot 40 maps to the off hand, and any other slot maps to the main hand.
            InteractionHand active = screen.getMenu().tabletSlot() == 40
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
            if (hand != active) {
                ci.cancel();
                return;
            }
        } else {
            // With no tablet screen open, a main-hand tablet hides the off arm, and a tablet held
            // only in the off hand hides the main arm. Tablets in both hands hide just the off
            // arm.
            boolean mainTablet = player.getMainHandItem().getItem() instanceof ExtraterrestrialTabletItem;
            boolean offTablet = player.getOffhandItem().getItem() instanceof ExtraterrestrialTabletItem;
            if (mainTablet && hand == InteractionHand.OFF_HAND
                    || !mainTablet && offTablet && hand == InteractionHand.MAIN_HAND) {
                ci.cancel();
                return;
            }
        }

        // Reaching this point means the hand passed the visibility checks, so a tablet stack gets
        // its own first-person model.
        if (stack.getItem() instanceof ExtraterrestrialTabletItem) {
            TabletRenderer.renderFirstPerson(player, stack, hand, delta, matrices, consumers, light);
            ci.cancel();
            return;
        }

        // With the tablet screen open, only the tablet's own hand gets past the first check. Any
        // non-tablet stack in that hand is hidden here.
        if (Minecraft.getInstance().gui.screen() instanceof TabletScreen) {
            ci.cancel();
            return;
        }

        if (stack.getItem() instanceof LaserSaberItem) {
            LaserSaberRenderer.renderFirstPerson(player, stack, hand, delta, equip, matrices, consumers, light);
            ci.cancel();
            return;
        }

        // The stack in the opposite hand, used to hide an empty arm beside a gun or a staff.
        ItemStack other = player.getItemInHand(
                hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND
        );

        if (stack.getItem() instanceof TagGunItem) {
            TagGunRenderer.renderFirstPerson(player, stack, hand, delta, equip, matrices, consumers, light);
            ci.cancel();
            return;
        }
        // An empty hand next to a tag gun draws nothing. The portal gun check below follows the
        // same rule.
        if (stack.isEmpty() && other.getItem() instanceof TagGunItem) {
            ci.cancel();
            return;
        }

        if (stack.getItem() instanceof PortalGunItem) {
            PortalGunRenderer.renderFirstPerson(player, stack, hand, delta, equip, matrices, consumers, light);
            ci.cancel();
            return;
        }
        if (stack.isEmpty() && other.getItem() instanceof PortalGunItem) {
            ci.cancel();
            return;
        }

        // A saber in staff mode hides the empty other arm.
        if (stack.isEmpty() && other.getItem() instanceof LaserSaberItem saber && saber.isStaff()) {
            ci.cancel();
            return;
        }

        if (stack.getItem() instanceof LaserGunItem) {
            // Each hand renders only its own weapon model, once.
            LaserGunRenderer.renderFirstPerson(player, stack, hand, delta, equip, swing, matrices, consumers, light);
            ci.cancel();
        } else if (other.getItem() instanceof LaserGunItem && stack.isEmpty()) {
            // The other hand holds the gun. Keep the empty arm out of the way.
            ci.cancel();
        }
    }
}
