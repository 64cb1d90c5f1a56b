package net.draviria.justifylasers.loader.neoforge.gel;

import net.draviria.justifylasers.loader.neoforge.platform.NbtCompat;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Gun tank contents as pure state. Both tanks support every gel, and
 * unspecified compatibility data falls back to repulsion (left) and
 * propulsion (right).
 */
public final class TagTankSettings {
    /**
     * A missing or non-numeric key reads as -1. That value, or any index outside GelKind, falls
     * back to propulsion for the right tank and repulsion for the left.
     */
    public static GelKind kind(CompoundTag tag, boolean right) {
        String key = right ? "TagRightGel" : "TagLeftGel";
        int index = NbtCompat.contains(tag, key, Tag.TAG_ANY_NUMERIC)
                ? tag.getIntOr(key, 0) : -1;
        return index >= 0 && index < GelKind.values().length
                ? GelKind.values()[index]
                : (right ? GelKind.PROPULSION : GelKind.REPULSION);
    }

    /**
     * An out-of-range index leaves the tag unchanged. The result tells whether anything was
     * written.
     */
    public static boolean select(CompoundTag tag, boolean right, int index) {
        if (index < 0 || index >= GelKind.values().length) return false;
        tag.putInt(right ? "TagRightGel" : "TagLeftGel", index);
        return true;
    }

    private TagTankSettings() {}
}
