// Stand-in for Minecraft's net.minecraft.world.item.equipment.Equippable: only the members the stand-in's path calls.
package net.minecraft.world.item.equipment;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The item component of something worn: the slot it is worn in. */
public record Equippable(EquipmentSlot slot) {
    /**
     * Puts the single item in hand on, and what was worn in its slot into the hand; in creative the hand keeps a copy
     * when nothing was worn. The same item as the one worn is not swapped.
     */
    public InteractionResult swapWithEquipmentSlot(ItemStack inHand, Player player) {
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.isSameItemSameComponents(inHand, worn)) return InteractionResult.FAIL;
        ItemStack toHand = worn.isEmpty() ? (player.isCreative() ? inHand : ItemStack.EMPTY) : worn;
        player.setItemSlot(slot, player.isCreative() ? inHand.copy() : inHand);
        return InteractionResult.SUCCESS.heldItemTransformedTo(toHand);
    }
}
