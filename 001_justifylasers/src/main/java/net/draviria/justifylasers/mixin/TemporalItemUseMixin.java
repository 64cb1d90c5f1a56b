package net.draviria.justifylasers.mixin;

import net.draviria.justifylasers.portal.TemporalBuilding;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;

/** Wraps direct item-on-block use in a temporal building edit. */
@Mixin(ServerPlayerGameMode.class)
abstract class TemporalItemUseMixin {
    private InteractionResult edit(ItemStack stack, UseOnContext context) {
        // The lambda defers useOn so that it runs inside the edit; context.getPlayer() may be
        // null.
        return TemporalBuilding.edit(context.getPlayer(), () -> stack.useOn(context));
    }
}
