/*
 * Menu for a dropper block: one single-item slot backed by the block entity, the 36 player
 * inventory slots, and ten integers mirroring the block's settings and runtime state. The server
 * side reads those integers live from the block entity; the client side gets them through synced
 * data slots and reads them with value(). Button requests go through clickMenuButton or setting,
 * which build a new settings object with one field changed, pass it to the block entity and
 * broadcast the fresh values. setInventoryVisible only flips the active flag of the player slots.
 */
package net.draviria.justifylasers.screen;

import net.draviria.justifylasers.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.dropper.ItemDropperSettings;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class ItemDropperScreenHandler extends PortalAuthoringScreenHandler {
    private final ItemDropperBlockEntity dispenser;
    private final ContainerData values;
    private boolean inventoryVisible = true;

    public ItemDropperScreenHandler(int id, Inventory inv, BlockPos p) {
        // The position is ignored; with no block entity the menu uses a local one-slot container
        // and plain data slots that receive synced values.
        this(id, inv, (ItemDropperBlockEntity) null);
    }

    public ItemDropperScreenHandler(int id, Inventory inv, ItemDropperBlockEntity be) {
        super(ModPortals.ITEM_DROPPER_SCREEN, id);
        dispenser = be;
        Container inventory = be == null ? new SimpleContainer(1) : be;
        // quickMoveStack relies on this slot being index 0 and the player slots starting at 1; the
        // one-item limit also caps how much a shift-click can insert.
        addSlot(new Slot(inventory, 0, 14, 68) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Main inventory indices 9 to 35 fill three rows; for example, row 1 col 2 is index 20 at
        // x 107, y 123, and the hotbar (indices 0 to 8) sits below at y 163.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addPlayerSlot(inv, 9 + row * 9 + col, 71 + col * 18, 105 + row * 18);
        for (int col = 0; col < 9; col++)
            addPlayerSlot(inv, col, 71 + col * 18, 163);
        // Booleans are sent as 1 or 0 and unknown keys give 0; set is empty, so this server-side
        // view cannot be written through the data slots.
        values = be == null ? new SimpleContainerData(10) : new ContainerData() {
            @Override
            public int getCount() {
                return 10;
            }

            @Override
            public void set(int k, int v) {
            }

            @Override
            public int get(int k) {
                ItemDropperSettings s = be.settings();
                return switch (k) {
                    case 0 -> s.enabled() ? 1 : 0;
                    case 1 -> s.redstone();
                    case 2 -> s.delay();
                    case 3 -> s.interval();
                    case 4 -> s.maxActive();
                    case 5 -> be.status();
                    case 6 -> s.replace() ? 1 : 0;
                    case 7 -> be.remaining();
                    case 8 -> be.activeCount();
                    case 9 -> s.replaceOnSignal() ? 1 : 0;
                    default -> 0;
                };
            }
        };
        addDataSlots(values);
    }

    private void addPlayerSlot(Inventory inv, int index, int x, int y) {
        addSlot(new Slot(inv, index, x, y) {
            @Override
            public boolean isActive() {
                // While hidden, every player slot reports itself inactive.
                return inventoryVisible;
            }
        });
    }

    public void setInventoryVisible(boolean visible) {
        inventoryVisible = visible;
    }

    public int value(int k) {
        return values.get(k);
    }

    @Override
    protected boolean canConfigure(Player p) {
        // The client-side copy has no block entity and always allows configuring.
        return dispenser == null || dispenser.stillValid(p);
    }

    @Override
    public void clicked(int slot, int button, ContainerInput action, Player p) {
        // Clicks from dead or spectating players, or from a menu that is no longer valid, are
        // dropped without effect.
        if (p.isAlive() && !p.isSpectator() && stillValid(p))
            super.clicked(slot, button, action, p);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (!stillValid(p) || p.isSpectator() || !p.isAlive() || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack original = slot.getItem().copy();
        // Moving out of slot 0 works on a copy, while moving in from a player slot shrinks the
        // live stack.
        ItemStack stack = index == 0 ? original.copy() : slot.getItem();
        // Slot 0 empties into player slots searched from the end; player items go only into slot
        // 0, so 16 arrows leave 15 behind and the slot is just marked changed.
        if (index == 0 ? !moveItemStackTo(stack, 1, slots.size(), true) : !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(p, stack);
        return original;
    }

    public boolean clickMenuButton(Player p, int id) {
        // No text argument comes with a plain button press, so ids 2 to 4 fail parsing and return
        // false here.
        return setting(p, id, "");
    }

    public boolean setting(Player p, int id, String arg) {
        if (dispenser == null || !stillValid(p)) return false;
        // Button 7 fires the dropper instead of changing its settings.
        if (id == 7) {
            boolean accepted = dispenser.trigger();
            broadcastChanges();
            return accepted;
        }

        ItemDropperSettings s = dispenser.settings();
        try {
            // Each case copies every field but one; id 1 cycles redstone 0, 1, 2, 3, back to 0, id
            // 5 resets to the defaults and any other id yields null.
            s = switch (id) {
                case 0 -> new ItemDropperSettings(!s.enabled(), s.kind(), s.redstone(), s.delay(), s.interval(), s.maxActive(), s.replace(), s.replaceOnSignal());
                case 1 -> new ItemDropperSettings(s.enabled(), s.kind(), (s.redstone() + 1) % 4, s.delay(), s.interval(), s.maxActive(), s.replace(), s.replaceOnSignal());
                case 2 -> new ItemDropperSettings(s.enabled(), s.kind(), s.redstone(), Integer.parseInt(arg), s.interval(), s.maxActive(), s.replace(), s.replaceOnSignal());
                case 3 -> new ItemDropperSettings(s.enabled(), s.kind(), s.redstone(), s.delay(), Integer.parseInt(arg), s.maxActive(), s.replace(), s.replaceOnSignal());
                case 4 -> new ItemDropperSettings(s.enabled(), s.kind(), s.redstone(), s.delay(), s.interval(), Integer.parseInt(arg), s.replace(), s.replaceOnSignal());
                case 5 -> ItemDropperSettings.DEFAULT;
                case 6 -> new ItemDropperSettings(s.enabled(), s.kind(), s.redstone(), s.delay(), s.interval(), s.maxActive(), !s.replace(), s.replaceOnSignal());
                case 8 -> new ItemDropperSettings(s.enabled(), s.kind(), s.redstone(), s.delay(), s.interval(), s.maxActive(), s.replace(), !s.replaceOnSignal());
                default -> null;
            };
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (s == null) return false;
        dispenser.configure(s);
        // Pushes the new data slot values to the client so the screen reflects the change.
        broadcastChanges();
        return true;
    }
}
