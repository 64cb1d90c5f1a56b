// Stand-in for Fabric API's net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback: adds lines to an item's tooltip.
package net.fabricmc.fabric.api.client.item.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import java.util.List;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = new Event<>(listeners -> (stack, context, type, lines) ->
            listeners.forEach(listener -> listener.getTooltip(stack, context, type, lines)));

    void getTooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag type, List<Component> lines);
}
