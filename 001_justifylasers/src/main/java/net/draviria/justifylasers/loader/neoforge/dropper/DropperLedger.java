/*
 * Keeps a bounded map from each delivered output's UUID to the UUID of the controller that owns
 * it, plus two flags, removed and recall. A controller registers an output with track, then checks
 * it with removed or drops it with forget. markRemoved sets the removed flag without checking
 * which controller owns the output. recall sets both flags, and consumeRecall later deletes such
 * an entry once. write and read save and load the map as a "Deliveries" list, and read replaces
 * all current entries.
 */
package net.draviria.justifylasers.loader.neoforge.dropper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Remembers which controller owns each delivered output and whether it was removed or recalled.
 */
public final class DropperLedger {
    /** Maximum number of tracked deliveries. */
    public static final int MAX_DELIVERIES = 65_536;

    /**
     * Entries are immutable, so every flag change puts a new record into the map under the same
     * output.
     */
    private record Entry(UUID controller, boolean removed, boolean recall) {}
    private final Map<UUID, Entry> entries = new HashMap<>();

    public boolean hasRoom() {
        return entries.size() < MAX_DELIVERIES;
    }

    public boolean track(UUID controller, UUID output) {
        Entry existing = entries.get(output);
        // Tracking an output again succeeds only for the controller that owns it and leaves its
        // flags as they are; any other controller gets false.
        if (existing != null) return existing.controller.equals(controller);
        if (!hasRoom()) return false;
        entries.put(output, new Entry(controller, false, false));
        return true;
    }

    public boolean removed(UUID controller, UUID output) {
        Entry e = entries.get(output);
        return e != null && e.controller.equals(controller) && e.removed;
    }

    public boolean markRemoved(UUID output) {
        Entry e = entries.get(output);
        if (e == null || e.removed) return false;
        entries.put(output, new Entry(e.controller, true, e.recall));
        return true;
    }

    public boolean recall(UUID controller, UUID output) {
        Entry e = entries.get(output);
        if (e == null || !e.controller.equals(controller)) return false;
        entries.put(output, new Entry(controller, true, true));
        return true;
    }

    public boolean consumeRecall(UUID output) {
        Entry e = entries.get(output);
        // The two-argument remove deletes only while the map still holds this exact record, so the
        // result is true only for a recalled entry that was actually removed.
        return e != null && e.recall && entries.remove(output, e);
    }

    public boolean forget(UUID controller, UUID output) {
        Entry e = entries.get(output);
        return e != null && e.controller.equals(controller) && entries.remove(output, e);
    }

    public CompoundTag write(CompoundTag n) {
        ListTag list = new ListTag();
        entries.forEach((id, e) -> {
            CompoundTag t = new CompoundTag();
            t.store("Id", UUIDUtil.CODEC, id);
            t.store("Controller", UUIDUtil.CODEC, e.controller);
            t.putBoolean("Removed", e.removed);
            t.putBoolean("Recall", e.recall);
            list.add(t);
        });
        n.put("Deliveries", list);
        return n;
    }

    public void read(CompoundTag n) {
        entries.clear();
        ListTag list = NbtCompat.list(n, "Deliveries", Tag.TAG_COMPOUND);
        // Entries past the cap are ignored, so a list of 70,000 loads only the first 65,536; any
        // entry that lacks either UUID is skipped.
        for (int j = 0; j < Math.min(MAX_DELIVERIES, list.size()); j++) {
            CompoundTag t = list.getCompoundOrEmpty(j);
            if (t.read("Id", UUIDUtil.CODEC).isPresent() && t.read("Controller", UUIDUtil.CODEC).isPresent())
                entries.put(t.read("Id", UUIDUtil.CODEC).orElseThrow(), new Entry(
                        t.read("Controller", UUIDUtil.CODEC).orElseThrow(), t.getBooleanOr("Removed", false),
                        t.getBooleanOr("Recall", false)));
        }
    }
}
