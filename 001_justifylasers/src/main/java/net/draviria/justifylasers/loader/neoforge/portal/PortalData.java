/*
 * Saves and restores the portal pairs and temporal state as NBT. write() stores each pair as one
 * compound in a Pairs list and leaves out any frame that is null. read() rebuilds the map from
 * such a list, fills defaults for missing keys and skips entries it cannot use.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Saved portal pairs and temporal state. */
public final class PortalData {
    public static final int MAX_PAIRS = 256;
    /**
     * Keyed by channel in insertion order, so write() saves pairs in the order they were first
     * added.
     */
    public final Map<UUID, PortalPair> pairs = new LinkedHashMap<>();
    public long revision;
    public final TemporalData temporal = new TemporalData();

    public CompoundTag write(CompoundTag tag) {
        final ListTag list = new ListTag();
        for (PortalPair pair : pairs.values()) {
            final CompoundTag entry = new CompoundTag();
            entry.store("Owner", UUIDUtil.CODEC, pair.owner());
            entry.store("Channel", UUIDUtil.CODEC, pair.channel());
            entry.putInt("Palette", pair.palette().ordinal());
            entry.putInt("FirstColor", pair.firstColor());
            entry.putInt("SecondColor", pair.secondColor());
            entry.putLong("BlueOpened", pair.blueOpened());
            entry.putLong("OrangeOpened", pair.orangeOpened());
            if (pair.blue() != null) entry.put("Blue", pair.blue().write());
            if (pair.orange() != null) entry.put("Orange", pair.orange().write());
            list.add(entry);
        }
        tag.put("Pairs", list);
        tag.put("Temporal", temporal.write());
        return tag;
    }

    public void read(CompoundTag tag) {
        pairs.clear();
        temporal.read(tag.getCompoundOrEmpty("Temporal"));
        final ListTag list = NbtCompat.list(tag, "Pairs", 10);
        // Reads no more than MAX_PAIRS entries; type 10 asks for a list of compound tags.
        for (int i = 0; i < Math.min(MAX_PAIRS, list.size()); i++) {
            final CompoundTag entry = list.getCompoundOrEmpty(i);
            // Skips an entry with no owner, as well as one whose palette index is out of range.
            if (entry.read("Owner", UUIDUtil.CODEC).isEmpty()) continue;
            try {
                final int palette = entry.getIntOr("Palette", 0);
                if (palette < 0 || palette >= PortalPalette.values().length) continue;
                // A missing channel falls back to the owner's UUID, missing open times become -1,
                // and missing colours come from the palette, false for the first and true for the
                // second.
                final PortalPair pair = new PortalPair(entry.read("Channel", UUIDUtil.CODEC).isPresent()
                        ? entry.read("Channel", UUIDUtil.CODEC).orElseThrow()
                        : entry.read("Owner", UUIDUtil.CODEC).orElseThrow(),
                        entry.read("Owner", UUIDUtil.CODEC).orElseThrow(), PortalPalette.values()[palette],
                        entry.contains("Blue") ? PortalFrame.read(entry.getCompoundOrEmpty("Blue")) : null,
                        entry.contains("Orange") ? PortalFrame.read(entry.getCompoundOrEmpty("Orange")) : null,
                        entry.contains("BlueOpened") ? entry.getLongOr("BlueOpened", 0L) : -1L,
                        entry.contains("OrangeOpened") ? entry.getLongOr("OrangeOpened", 0L) : -1L,
                        entry.contains("FirstColor") ? entry.getIntOr("FirstColor", 0)
                                : PortalPalette.values()[palette].color(false),
                        entry.contains("SecondColor") ? entry.getIntOr("SecondColor", 0)
                                : PortalPalette.values()[palette].color(true));
                // Entries sharing a channel overwrite each other, so the last one read wins.
                pairs.put(pair.channel(), pair);
            } catch (IllegalArgumentException ignored) {
                // Entries that fail to parse are skipped.
            }
        }
        // Incremented on every read, even one that yields no pairs.
        revision++;
    }
}
