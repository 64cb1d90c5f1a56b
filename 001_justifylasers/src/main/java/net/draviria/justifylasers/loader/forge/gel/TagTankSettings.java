/*
 * Stores each side's gel choice as a GelKind ordinal under its own key. kind falls back to
 * propulsion on the right and repulsion on the left when the key is missing or out of range, and
 * select refuses out-of-range indices without writing.
 */
package net.draviria.justifylasers.loader.forge.gel;

import net.minecraft.nbt.CompoundTag;

public final class TagTankSettings {
    public static GelKind kind(CompoundTag tag, boolean right) {
        String key = right ? "TagRightGel" : "TagLeftGel";
        int index = tag.contains(key, 99) ? tag.getInt(key) : -1;
        if (index >= 0 && index < GelKind.values().length) {
            return GelKind.values()[index];
        }
        return right ? GelKind.PROPULSION : GelKind.REPULSION;
    }

    public static boolean select(CompoundTag tag, boolean right, int index) {
        if (index < 0 || index >= GelKind.values().length) {
            return false;
        }
        tag.putInt(right ? "TagRightGel" : "TagLeftGel", index);
        return true;
    }

    private TagTankSettings() {
    }
}
