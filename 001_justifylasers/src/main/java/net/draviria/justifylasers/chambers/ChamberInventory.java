/*
 * Enforces a running chamber's pickup and drop rules and keeps a per-player backlog of returned
 * item stacks that did not fit. `rules` supplies the restrictions, `returnStack` queues leftovers
 * and `tick` retries them on each call. `write` and `read` store the backlog in the player's NBT,
 * and `copy` moves it to a new player object.
 */
package net.draviria.justifylasers.chambers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.platform.NbtCompat;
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

/**
 * Applies chamber inventory rules and keeps returned items that did not fit into the player's
 * inventory separately until they can be handed back.
 */
public final class ChamberInventory {
  /**
   * Weak keys let a backlog go once its Player is no longer referenced elsewhere; the map is
   * wrapped as synchronized, but the lists inside it are plain ArrayLists.
   */
  private static final Map<Player, List<ItemStack>> RETURNED =
      Collections.synchronizedMap(new WeakHashMap<>());

  private static ChamberManifest.InventoryRules rules(Player p) {
    // The result is null, meaning no restriction, for non-server players, for creative or
    // spectator players, or when there is no runtime state, no active run or no manifest.
    if (!(p instanceof ServerPlayer server) || p.isCreative() || p.isSpectator()) return null;
    ChamberRuntime.State state = ChamberRuntime.state(server.level().getServer());
    return state != null && state.run && state.manifest != null
        ? state.manifest.inventoryRules()
        : null;
  }

  public static boolean blockPickup(Player p) {
    ChamberManifest.InventoryRules r = rules(p);
    return r != null && !r.allowPickup();
  }

  public static boolean blockDrop(Player p) {
    ChamberManifest.InventoryRules r = rules(p);
    return r != null && !r.allowDrop();
  }

  public static void sync(Player p) {
    if (p instanceof ServerPlayer server) server.containerMenu.sendAllDataToRemote();
  }

  /**
   * The stack is copied so the caller's stack is left unchanged. Inventory.add shrinks the copy by
   * what it inserted, so the remainder is queued; for example, when 40 of 64 fit, 24 wait in the
   * backlog.
   */
  public static void returnStack(Player p, ItemStack stack) {
    if (stack.isEmpty()) return;
    ItemStack copy = stack.copy();
    p.getInventory().add(copy);
    if (!copy.isEmpty())
      RETURNED.computeIfAbsent(p, key -> new ArrayList<>()).add(copy);
    sync(p);
  }

  /**
   * Nothing happens for dead players or on the client, and the backlog stays for a later tick. A
   * change in count shows that a stack partly fit, which triggers a sync, and the player's entry
   * is dropped once every stack is empty.
   */
  public static void tick(Player p) {
    List<ItemStack> items = RETURNED.get(p);
    if (items == null) return;
    if (!p.isAlive() || p.level().isClientSide()) return;
    boolean changed = false;
    for (ItemStack stack : items) {
      int count = stack.getCount();
      p.getInventory().add(stack);
      changed |= stack.getCount() != count;
    }
    items.removeIf(ItemStack::isEmpty);
    if (items.isEmpty()) RETURNED.remove(p);
    if (changed) sync(p);
  }

  /**
   * Only non-empty stacks are written, and the list is merged into the given tag; an empty backlog
   * writes nothing, so a later read clears the player's backlog.
   */
  public static void write(Player p, CompoundTag n) {
    List<ItemStack> items = RETURNED.get(p);
    if (items == null || items.isEmpty()) return;
    TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
    ValueOutput.TypedOutputList<ItemStack> list =
        output.list("JustifyChamberReturnedStacks", ItemStack.CODEC);
    for (ItemStack stack : items)
      if (!stack.isEmpty()) list.add(stack);
    n.merge(output.buildResult());
  }

  /**
   * The existing backlog is cleared first. The legacy "JustifyChamberReturnedItems" list is read
   * only when the new key is absent, and from each legacy compound only the slot-0 stack is kept.
   */
  public static void read(Player p, CompoundTag n) {
    RETURNED.remove(p);
    ArrayList<ItemStack> items = new ArrayList<>();
    ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), n);
    for (ItemStack stack : input.listOrEmpty("JustifyChamberReturnedStacks", ItemStack.CODEC))
      if (!stack.isEmpty()) items.add(stack);
    if (!n.contains("JustifyChamberReturnedStacks")) {
      for (Tag entry : NbtCompat.list(n, "JustifyChamberReturnedItems", Tag.TAG_COMPOUND)) {
        if (!(entry instanceof CompoundTag old)) continue;
        ValueInput legacy = TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), old);
        for (ItemStackWithSlot slot : legacy.listOrEmpty("Inventory", ItemStackWithSlot.CODEC))
          if (slot.slot() == 0 && !slot.stack().isEmpty()) items.add(slot.stack());
      }
    }
    if (!items.isEmpty()) RETURNED.put(p, items);
  }

  /**
   * The backlog moves to the new player and is removed from the old one; nothing happens when the
   * old player has none.
   */
  public static void copy(Player from, Player to) {
    List<ItemStack> items = RETURNED.remove(from);
    if (items != null) RETURNED.put(to, items);
  }

  private ChamberInventory() {}
}
