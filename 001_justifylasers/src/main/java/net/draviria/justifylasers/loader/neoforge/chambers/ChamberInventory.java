/*
 * Applies a running chamber's pickup and drop rules to survival server players, and holds stacks
 * that could not be handed back until there is room for them. returnStack adds a copy of a stack
 * to the inventory and parks whatever does not fit. tick retries the parked stacks each call.
 * write and read keep the list in player NBT, and read also accepts an older layout. copy moves a
 * list to another player object.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ChamberInventory {
    /**
     * Weak keys let an entry go once its player object is no longer referenced elsewhere; the map
     * is synchronized for access from several threads.
     */
    private static final Map<Player, List<ItemStack>> RETURNED = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Null means no restriction; it is returned for non-server, creative or spectator players, and
     * when no run with a manifest is active.
     */
    private static ChamberManifest.InventoryRules rules(Player player) {
        if (!(player instanceof ServerPlayer)
                || player.isCreative()
                || player.isSpectator()) {
            return null;
        }
        ChamberRuntime.State state = ChamberRuntime.state(((ServerPlayer) player).level().getServer());
        return state == null || !state.run || state.manifest == null ? null : state.manifest.inventoryRules();
    }

    public static boolean blockPickup(Player player) {
        ChamberManifest.InventoryRules rules = rules(player);
        return rules != null && !rules.allowPickup();
    }

    public static boolean blockDrop(Player player) {
        ChamberManifest.InventoryRules rules = rules(player);
        return rules != null && !rules.allowDrop();
    }

    public static void sync(Player player) {
        if (player instanceof ServerPlayer server) {
            // Resends the whole open container to the client.
            server.containerMenu.sendAllDataToRemote();
        }
    }

    public static void returnStack(Player player, ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        // The copy leaves the caller's stack untouched, and add shrinks the copy by whatever fits.
        // For example, 64 items with room for 40 leave 24 parked.
        ItemStack copy = stack.copy();
        player.getInventory().add(copy);
        if (!copy.isEmpty()) {
            RETURNED.computeIfAbsent(player, ignored -> new ArrayList<>()).add(copy);
        }
        sync(player);
    }

    public static void tick(Player player) {
        List<ItemStack> items = RETURNED.get(player);
        // Dead players and the client side are skipped; the list stays until a later call
        // succeeds.
        if (items == null || !player.isAlive() || player.level().isClientSide()) {
            return;
        }
        boolean changed = false;
        for (ItemStack stack : items) {
            int count = stack.getCount();
            player.getInventory().add(stack);
            // add shrinks each parked stack in place, so a changed count is what signals that a
            // sync is needed.
            changed |= stack.getCount() != count;
        }
        // Stacks that were fully placed drop out, and an emptied list removes the player's entry.
        items.removeIf(ItemStack::isEmpty);
        if (items.isEmpty()) {
            RETURNED.remove(player);
        }
        if (changed) {
            sync(player);
        }
    }

    public static void write(Player player, CompoundTag tag) {
        List<ItemStack> items = RETURNED.get(player);
        if (items == null || items.isEmpty()) {
            return;
        }
        // Problems while encoding are discarded rather than reported.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        ValueOutput.TypedOutputList<ItemStack> list = output.list("JustifyChamberReturnedStacks", ItemStack.CODEC);
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                list.add(stack);
            }
        }
        // merge adds the list key to the caller's tag and keeps the keys already in it.
        tag.merge(output.buildResult());
    }

    public static void read(Player player, CompoundTag tag) {
        // The list is cleared first, so a tag with no saved stacks leaves nothing stale behind.
        RETURNED.remove(player);
        ArrayList<ItemStack> items = new ArrayList<>();
        ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), tag);
        for (ItemStack stack : input.listOrEmpty("JustifyChamberReturnedStacks", ItemStack.CODEC)) {
            if (!stack.isEmpty()) {
                items.add(stack);
            }
        }
        // The old key is only read when the new key is absent, so stacks are never loaded twice.
        if (!tag.contains("JustifyChamberReturnedStacks")) {
            // Legacy format: each entry holds its stack in slot 0 of an "Inventory" list.
            for (Tag item : NbtCompat.list(tag, "JustifyChamberReturnedItems", 10)) {
                if (!(item instanceof CompoundTag old)) {
                    continue;
                }
                ValueInput legacy = TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), old);
                for (ItemStackWithSlot slot : legacy.listOrEmpty("Inventory", ItemStackWithSlot.CODEC)) {
                    if (slot.slot() == 0 && !slot.stack().isEmpty()) {
                        items.add(slot.stack());
                    }
                }
            }
        }
        if (!items.isEmpty()) {
            RETURNED.put(player, items);
        }
    }

    /**
     * The list is moved, not duplicated: the source player loses its entry.
     */
    public static void copy(Player from, Player to) {
        List<ItemStack> items = RETURNED.remove(from);
        if (items != null) {
            RETURNED.put(to, items);
        }
    }

    private ChamberInventory() {}
}
