/*
 * Records which controller owns each delivered output, keyed by the output's UUID, and whether
 * that output has been marked removed or recalled; the table is saved to and loaded from NBT.
 * Methods that take a controller act only when it owns the entry, and ownership is fixed once
 * track() records it. The table never grows past MAX_DELIVERIES, whether filled by track() or by
 * read().
 */
package net.draviria.justifylasers.loader.forge.dropper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class DropperLedger {
    public static final int MAX_DELIVERIES = 65_536;
    /**
     * Entries are immutable, so every state change puts a new Entry under the same key.
     */
    private record Entry(UUID controller, boolean removed, boolean recall) {}
    private final Map<UUID, Entry> entries = new HashMap<>();
    public boolean hasRoom() { return entries.size() < MAX_DELIVERIES; }
    public boolean track(UUID controller, UUID output) {
        Entry existing = entries.get(output);
        // A repeat call by the owner reports success without changes; an output owned by another
        // controller is refused.
        if (existing != null) return existing.controller.equals(controller);
        if (!hasRoom()) return false;
        entries.put(output, new Entry(controller, false, false));
        return true;
    }
    public boolean removed(UUID controller, UUID output) {
        Entry entry = entries.get(output);
        return entry != null && entry.controller.equals(controller) && entry.removed;
    }
    public boolean markRemoved(UUID output) {
        Entry entry = entries.get(output);
        // Returns false for an unknown or already-removed output, so only the first mark counts;
        // the recall flag is carried over.
        if (entry == null || entry.removed) return false;
        entries.put(output, new Entry(entry.controller, true, entry.recall));
        return true;
    }
    public boolean recall(UUID controller, UUID output) {
        Entry entry = entries.get(output);
        if (entry == null || !entry.controller.equals(controller)) return false;
        // A recall also sets removed, so removed() then returns true for the owner.
        entries.put(output, new Entry(controller, true, true));
        return true;
    }
    public boolean consumeRecall(UUID output) {
        Entry entry = entries.get(output);
        // The two-argument remove deletes only if the mapping still equals this entry, and it
        // returns true only when a recalled entry is actually dropped.
        return entry != null && entry.recall && entries.remove(output, entry);
    }
    public boolean forget(UUID controller, UUID output) {
        Entry entry = entries.get(output);
        return entry != null && entry.controller.equals(controller) && entries.remove(output, entry);
    }
    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        entries.forEach((id, entry) -> {
            CompoundTag item = new CompoundTag();
            item.putUUID("Id", id);
            item.putUUID("Controller", entry.controller);
            item.putBoolean("Removed", entry.removed);
            item.putBoolean("Recall", entry.recall);
            list.add(item);
        });
        tag.put("Deliveries", list);
        return tag;
    }
    public void read(CompoundTag tag) {
        entries.clear();
        // 10 is the NBT compound tag type, so non-compound elements are not read.
        ListTag list = tag.getList("Deliveries", 10);
        // Extra saved entries beyond the cap are ignored; items without both UUIDs are skipped,
        // and a repeated Id keeps the later entry.
        for (int i = 0; i < Math.min(MAX_DELIVERIES, list.size()); i++) {
            CompoundTag item = list.getCompound(i);
            if (item.hasUUID("Id") && item.hasUUID("Controller")) {
                entries.put(item.getUUID("Id"), new Entry(item.getUUID("Controller"),
                        item.getBoolean("Removed"), item.getBoolean("Recall")));
            }
        }
    }
}
