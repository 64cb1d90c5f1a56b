/*
 * Defines a helper on the server's player game mode that passes an item's use on a block to
 * TemporalBuilding.edit as a deferred action, together with the player taken from the use context.
 */
package net.draviria.justifylasers.loader.forge.mixin;

import net.draviria.justifylasers.loader.forge.portal.TemporalBuilding;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Routes an item's use on a block through temporal building's edit handling.
 */
@Mixin(ServerPlayerGameMode.class)
abstract class TemporalItemUseMixin {
	private InteractionResult edit(ItemStack stack, UseOnContext context) {
		return TemporalBuilding.edit(context.getPlayer(), () -> stack.useOn(context));
	}
}
