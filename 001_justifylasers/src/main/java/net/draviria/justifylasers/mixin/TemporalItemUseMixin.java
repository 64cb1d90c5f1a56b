/*
 * Replaces the ItemStack.useOn call inside ServerPlayerGameMode.useItemOn with
 * TemporalBuilding.edit. The edit receives the context's player and a supplier that performs the
 * original use, and its result is returned in place of the original.
 */
package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.portal.TemporalBuilding;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Wraps direct item-on-block use in a temporal building edit. */
@Mixin(ServerPlayerGameMode.class)
abstract class TemporalItemUseMixin {
    @Redirect(method = "useItemOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;useOn(Lnet/minecraft/world/item/context/UseOnContext;)Lnet/minecraft/world/InteractionResult;"))
    private InteractionResult edit(ItemStack stack, UseOnContext context) {
        // The item is used only if edit invokes the supplier, and its result becomes the
        // interaction result; the player taken from the UseOnContext is passed on unchecked.
        return TemporalBuilding.edit(context.getPlayer(), () -> stack.useOn(context));
    }
}
