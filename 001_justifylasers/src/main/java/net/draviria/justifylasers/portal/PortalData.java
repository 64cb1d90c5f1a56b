/*
 * Holds the saved portal pairs, keyed by channel, and writes them to and reads them from NBT.
 * write stores each pair as one compound in a list, with its ids, palette index, colours, opening
 * times and any placed portals. read rebuilds the map, fills gaps with defaults and increments
 * revision.
 */
package net.draviria.justifylasers.portal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.platform.NbtCompat;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class PortalData {
    /**
     * read keeps at most this many entries from the saved list.
     */
    public static final int MAX_PAIRS = 256;

    /**
     * Insertion order is kept, so pairs are written back in the order they were added.
     */
    public final Map<UUID, PortalPair> pairs = new LinkedHashMap<>();
    public long revision;
    public final TemporalData temporal = new TemporalData();

    public CompoundTag write(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PortalPair pair : pairs.values()) {
            CompoundTag entry = new CompoundTag();
            entry.store("Owner", UUIDUtil.CODEC, pair.owner());
            entry.store("Channel", UUIDUtil.CODEC, pair.channel());
            // The palette is saved by ordinal, so read depends on the enum order staying the same.
            entry.putInt("Palette", pair.palette().ordinal());
            entry.putInt("FirstColor", pair.firstColor());
            entry.putInt("SecondColor", pair.secondColor());
            entry.putLong("BlueOpened", pair.blueOpened());
            entry.putLong("OrangeOpened", pair.orangeOpened());
            // Portals that were not placed are left out rather than written as empty.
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
        // A missing Temporal tag reads as an empty compound.
        temporal.read(tag.getCompoundOrEmpty("Temporal"));
        // 10 is the NBT compound type id.
        ListTag list = NbtCompat.list(tag, "Pairs", 10);
        for (int i = 0; i < Math.min(MAX_PAIRS, list.size()); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            // Entries without an owner are skipped, as are palette indexes outside the enum.
            if (entry.read("Owner", UUIDUtil.CODEC).isEmpty()) continue;
            // Missing opening times read as -1 and missing colours fall back to the palette's two
            // colours. An IllegalArgumentException while building a pair drops only that entry.
            try {
                int palette = entry.getIntOr("Palette", 0);
                if (palette < 0 || palette >= PortalPalette.values().length) continue;
                // Older entries without a channel use the owner's id as their channel.
                PortalPair pair = new PortalPair(
                    entry.read("Channel", UUIDUtil.CODEC).isPresent()
                        ? entry.read("Channel", UUIDUtil.CODEC).orElseThrow()
                        : entry.read("Owner", UUIDUtil.CODEC).orElseThrow(),
                    entry.read("Owner", UUIDUtil.CODEC).orElseThrow(),
                    PortalPalette.values()[palette],
                    entry.contains("Blue") ? PortalFrame.read(entry.getCompoundOrEmpty("Blue")) : null,
                    entry.contains("Orange") ? PortalFrame.read(entry.getCompoundOrEmpty("Orange")) : null,
                    entry.contains("BlueOpened") ? entry.getLongOr("BlueOpened", 0L) : -1,
                    entry.contains("OrangeOpened") ? entry.getLongOr("OrangeOpened", 0L) : -1,
                    entry.contains("FirstColor") ? entry.getIntOr("FirstColor", 0)
                        : PortalPalette.values()[palette].color(false),
                    entry.contains("SecondColor") ? entry.getIntOr("SecondColor", 0)
                        : PortalPalette.values()[palette].color(true));
                // A later entry with the same channel replaces the earlier one.
                pairs.put(pair.channel(), pair);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // revision rises on every read, even when nothing was loaded.
        revision++;
    }
}
