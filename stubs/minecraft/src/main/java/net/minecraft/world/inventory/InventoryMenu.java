// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: only the members the program calls.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The player's own inventory menu, open whenever no other menu is, its slots numbered as the game's: the crafting
 * result 0 and grid 1 to 4 (there are no recipes, so nothing is crafted), armour 5 to 8 (head to feet), main slots 9
 * to 35, hotbar 36 to 44 and the off hand 45.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public static final int INV_SLOT_START = 9;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int SHIELD_SLOT = 45;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        SimpleContainer crafting = new SimpleContainer(5);
        for (int i = 0; i < 5; i++) addSlot(new Slot(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    /** Shift-click moves a stack between the main inventory and the hotbar, and from any other slot into either. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index >= INV_SLOT_START && index < USE_ROW_SLOT_START ? moveItemStackTo(stack, USE_ROW_SLOT_START, SHIELD_SLOT, false)
            : index >= USE_ROW_SLOT_START && index < SHIELD_SLOT ? moveItemStackTo(stack, INV_SLOT_START, USE_ROW_SLOT_START, false)
            : moveItemStackTo(stack, INV_SLOT_START, SHIELD_SLOT, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
