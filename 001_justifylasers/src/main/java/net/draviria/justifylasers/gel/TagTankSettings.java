package net.draviria.justifylasers.gel;

import net.draviria.justifylasers.platform.NbtCompat;
import net.minecraft.nbt.CompoundTag;

/**
 * Reads and stores the gel kind chosen for each Tag Gun tank.
 */
public final class TagTankSettings {
    /**
     * Missing or invalid data falls back to propulsion on the right and repulsion on the left.
     */
    public static GelKind kind(CompoundTag data, boolean right) {
        String key = right ? "TagRightGel" : "TagLeftGel";
        // A missing key gives -1, which selects the default below.
        int ordinal = NbtCompat.contains(data, key, 99) ? data.getIntOr(key, 0) : -1;
        return ordinal >= 0 && ordinal < GelKind.values().length
                ? GelKind.values()[ordinal]
                : (right ? GelKind.PROPULSION : GelKind.REPULSION);
    }

    public static boolean select(CompoundTag data, boolean right, int ordinal) {
        // Out-of-range ordinals leave the data untouched and return false.
        if (ordinal < 0 || ordinal >= GelKind.values().length) return false;
        data.putInt(right ? "TagRightGel" : "TagLeftGel", ordinal);
        return true;
    }

    private TagTankSettings() {
    }
}
