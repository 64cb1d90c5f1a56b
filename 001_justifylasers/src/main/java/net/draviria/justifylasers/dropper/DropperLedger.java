/*
 * Keeps a capped map from each output UUID to the controller UUID that owns it, plus a removed
 * flag and a recall flag, and saves it to and loads it from NBT. Most lookups also check the
 * controller, so one controller cannot read, recall or forget an output owned by another. Each
 * state change swaps in a new immutable Entry.
 */
package net.draviria.justifylasers.dropper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class DropperLedger {
    public static final int MAX_DELIVERIES = 65_536;

    private record Entry(UUID controller, boolean removed, boolean recall) {
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    public boolean hasRoom() {
        return entries.size() < MAX_DELIVERIES;
    }

    /**
     * Calling this again for the same owner returns true and changes nothing, so a caller can
     * repeat it. It returns false if another controller owns the output, or if the ledger is full
     * and the output is new.
     */
    public boolean track(UUID controller, UUID output) {
        Entry existing = entries.get(output);
        if (existing != null)
            return existing.controller.equals(controller);
        if (!hasRoom())
            return false;
        entries.put(output, new Entry(controller, false, false));
        return true;
    }

    public boolean removed(UUID controller, UUID output) {
        Entry entry = entries.get(output);
        return entry != null && entry.controller.equals(controller) && entry.removed;
    }

    /**
     * There is no controller check here. A second call returns false, so only the first caller
     * sees true.
     */
    public boolean markRemoved(UUID output) {
        Entry entry = entries.get(output);
        if (entry == null || entry.removed)
            return false;
        entries.put(output, new Entry(entry.controller, true, entry.recall));
        return true;
    }

    /**
     * This sets both removed and recall. A repeat call by the owner also returns true.
     */
    public boolean recall(UUID controller, UUID output) {
        Entry entry = entries.get(output);
        if (entry == null || !entry.controller.equals(controller))
            return false;
        entries.put(output, new Entry(controller, true, true));
        return true;
    }

    public boolean consumeRecall(UUID output) {
        Entry entry = entries.get(output);
        // The two-argument remove deletes the key only while it still maps to the entry just read.
        // A true result means this call took the recall.
        return entry != null && entry.recall && entries.remove(output, entry);
    }

    public boolean forget(UUID controller, UUID output) {
        Entry entry = entries.get(output);
        return entry != null && entry.controller.equals(controller) && entries.remove(output, entry);
    }

    public CompoundTag write(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        // Entries are written in HashMap iteration order, so the list order can change from one
        // save to the next.
        entries.forEach((id, entry) -> {
            net.minecraft.nbt.CompoundTag item = new net.minecraft.nbt.CompoundTag();
            item.store("Id", net.minecraft.core.UUIDUtil.CODEC, id);
            item.store("Controller", net.minecraft.core.UUIDUtil.CODEC, entry.controller);
            item.putBoolean("Removed", entry.removed);
            item.putBoolean("Recall", entry.recall);
            list.add(item);
        });
        tag.put("Deliveries", list);
        return tag;
    }

    /**
     * Loading replaces the whole map. The list is cut at MAX_DELIVERIES, items missing either UUID
     * are skipped, missing flags read as false, and a repeated Id keeps the later item.
     */
    public void read(CompoundTag tag) {
        entries.clear();
        net.minecraft.nbt.ListTag list = net.draviria.justifylasers.platform.NbtCompat.list(tag, "Deliveries", 10);
        for (int index = 0; index < Math.min(MAX_DELIVERIES, list.size()); index++) {
            net.minecraft.nbt.CompoundTag item = list.getCompoundOrEmpty(index);
            if (item.read("Id", net.minecraft.core.UUIDUtil.CODEC).isPresent()
                    && item.read("Controller", net.minecraft.core.UUIDUtil.CODEC).isPresent())
                entries.put(item.read("Id", net.minecraft.core.UUIDUtil.CODEC).orElseThrow(), new Entry(item.read("Controller", net.minecraft.core.UUIDUtil.CODEC).orElseThrow(), item.getBooleanOr("Removed", false), item.getBooleanOr("Recall", false)));
        }
    }
}
