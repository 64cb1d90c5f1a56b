/*
 * Adds a helper to the server game mode that runs an item stack's useOn through
 * TemporalBuilding.edit, passing the context's player.
 */
package net.draviria.justifylasers.loader.neoforge.mixin;

import net.draviria.justifylasers.loader.neoforge.portal.TemporalBuilding;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayerGameMode.class)
abstract class TemporalItemUseMixin {
    private InteractionResult edit(ItemStack stack, UseOnContext context) {
        // The use is deferred in a supplier, so TemporalBuilding.edit decides when, and whether,
        // it runs.
        return TemporalBuilding.edit(context.getPlayer(), () -> stack.useOn(context));
    }
}
