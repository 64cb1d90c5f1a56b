// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only the members the program calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Sets a data slot from a value the other side sent. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /** Sets a slot from a stack the other side sent. */
    public void setItem(int slot, ItemStack stack) {
        // Takes no state id, unlike the game's menu, which also records the state id the server
        // sent with the stack.
        getSlot(slot).set(stack);
    }

    /** Sets every slot, and the carried stack, from what the other side sent. */
    public void initializeContents(List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
    }

    /** The side that shows this menu from now on gets its values; it gets all of them at once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    /** Sends the slots and data values that changed since they were last sent. */
    public void broadcastChanges() {
        // Unlike the game, the carried stack is never compared or sent here, so a change to it
        // alone reaches the other side only through sendAllDataToRemote.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (ItemStack.matches(remoteSlots.get(i), stack)) continue;
            remoteSlots.set(i, stack.copy());
            if (synchronizer != null) synchronizer.sendSlotChange(this, i, stack.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            if (slot.checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, slot.get());
        }
    }

    /** Sends every slot, the carried stack and every data value. */
    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            remoteSlots.set(i, slots.get(i).getItem().copy());
            items.add(slots.get(i).getItem().copy());
        }
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            dataSlots.get(i).checkAndClearUpdateFlag();
            data[i] = dataSlots.get(i).get();
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, carried.copy(), data);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** A click on a slot (or -999 outside the window), acting on the carried stack. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Only pickup, quick move and throw clicks act in this stub; swapping with a hotbar key,
        // cloning, dragging and collecting all do nothing here, unlike the game.
        if (input == ContainerInput.PICKUP && slotId == -999) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            // Runs once here; the game repeats the quick move while it returns a stack of the item
            // still in the slot.
            quickMoveStack(player, slotId);
        } else if (input == ContainerInput.THROW && carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
            ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
            slot.onTake(player, thrown);
            player.drop(thrown, true);
        } else if (input == ContainerInput.PICKUP) {
            ItemStack held = slot.getItem();
            if (carried.isEmpty()) {
                if (held.isEmpty() || !slot.mayPickup(player)) return;
                carried = slot.remove(button == 0 ? held.getCount() : (held.getCount() + 1) / 2);
                slot.onTake(player, carried);
            } else if (slot.mayPlace(carried)) {
                if (held.isEmpty() || ItemStack.isSameItemSameComponents(held, carried)) {
                    int room = slot.getMaxStackSize(carried) - held.getCount();
                    int moved = Math.min(button == 0 ? carried.getCount() : 1, room);
                    if (moved <= 0) return;
                    if (held.isEmpty()) slot.setByPlayer(carried.split(moved));
                    else {
                        carried.shrink(moved);
                        held.grow(moved);
                        slot.setChanged();
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                    slot.setByPlayer(carried);
                    carried = held;
                }
            }
        }
    }

    /** The menu closes: a carried stack goes back to the player, or is dropped when it does not fit. */
    public void removed(Player player) {
        // Tries the inventory whether or not the player is alive; the game drops the stack when
        // the player is dead or disconnected.
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    /** Moves stack into slots [start, end): first onto equal stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack held = slot.getItem();
                if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(stack, held)) {
                    int room = slot.getMaxStackSize(held) - held.getCount();
                    if (room > 0) {
                        int amount = Math.min(room, stack.getCount());
                        held.grow(amount);
                        stack.shrink(amount);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && held.isEmpty() && slot.mayPlace(stack)) {
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }
}
