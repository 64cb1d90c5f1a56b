/*
 * Holds portal pairs keyed by channel, together with temporal data, and converts both to and from
 * NBT. write stores every pair, including Blue and Orange frames only when present. read replaces
 * the table, examines at most MAX_PAIRS entries, skips invalid ones, then bumps revision.
 */
package net.draviria.justifylasers.loader.forge.portal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Bounded persistent table of portal pairs. */
public final class PortalData {
    public static final int MAX_PAIRS = 256;
    /**
     * Insertion order is kept, so write emits pairs in the order they were put or read.
     */
    public final Map<UUID, PortalPair> pairs = new LinkedHashMap<>();
    /**
     * read raises this by one on each call.
     */
    public long revision;
    public final TemporalData temporal = new TemporalData();

    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PortalPair pair : pairs.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("Owner", pair.owner()); entry.putUUID("Channel", pair.channel());
            entry.putInt("Palette", pair.palette().ordinal());
            entry.putInt("FirstColor", pair.firstColor()); entry.putInt("SecondColor", pair.secondColor());
            entry.putLong("BlueOpened", pair.blueOpened()); entry.putLong("OrangeOpened", pair.orangeOpened());
            if (pair.blue() != null) entry.put("Blue", pair.blue().write());
            if (pair.orange() != null) entry.put("Orange", pair.orange().write());
            list.add(entry);
        }
        tag.put("Pairs", list); tag.put("Temporal", temporal.write()); return tag;
    }

    public void read(CompoundTag tag) {
        // 10 is the NBT compound type id, so the list is read as compound entries.
        pairs.clear(); temporal.read(tag.getCompound("Temporal")); ListTag list = tag.getList("Pairs", 10);
        // Only the first MAX_PAIRS entries are examined. With 300 stored, the last 44 are never
        // read, even if earlier ones are skipped.
        for (int i = 0; i < Math.min(MAX_PAIRS, list.size()); i++) {
            CompoundTag entry = list.getCompound(i); if (!entry.hasUUID("Owner")) continue;
            // An entry that raises IllegalArgumentException while being built is skipped rather
            // than failing the whole read.
            try {
                int palette = entry.getInt("Palette");
                if (palette < 0 || palette >= PortalPalette.values().length) continue;
                // Missing fields fall back: channel to the owner, open times to -1, and colours to
                // the palette's two defaults. Pairs are keyed by channel, so a later entry with
                // the same channel replaces an earlier one.
                PortalPair pair = new PortalPair(entry.hasUUID("Channel") ? entry.getUUID("Channel")
                        : entry.getUUID("Owner"), entry.getUUID("Owner"),
                        PortalPalette.values()[palette],
                        entry.contains("Blue") ? PortalFrame.read(entry.getCompound("Blue")) : null,
                        entry.contains("Orange") ? PortalFrame.read(entry.getCompound("Orange")) : null,
                        entry.contains("BlueOpened") ? entry.getLong("BlueOpened") : -1,
                        entry.contains("OrangeOpened") ? entry.getLong("OrangeOpened") : -1,
                        entry.contains("FirstColor") ? entry.getInt("FirstColor") : PortalPalette.values()[palette].color(false),
                        entry.contains("SecondColor") ? entry.getInt("SecondColor") : PortalPalette.values()[palette].color(true));
                pairs.put(pair.channel(), pair);
            } catch (IllegalArgumentException ignored) {}
        }
        revision++;
    }
}
