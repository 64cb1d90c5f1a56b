/*
 * Holds the settings for an item dropper as an immutable record. The compact constructor clamps
 * each number into range, and active() decides from the enabled flag, the redstone mode and the
 * power state. The settings are saved to and read from NBT, and the shorter constructors default
 * replace and replaceOnSignal to false.
 */
package net.draviria.justifylasers.dropper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record ItemDropperSettings(boolean enabled, int kind, int redstone, int delay, int interval,
                                  int maxActive, boolean replace, boolean replaceOnSignal) {
    public ItemDropperSettings(boolean enabled, int kind, int redstone, int delay, int interval,
                               int maxActive, boolean replace) {
        this(enabled, kind, redstone, delay, interval, maxActive, replace, false);
    }

    public ItemDropperSettings(boolean enabled, int kind, int redstone, int delay,
                               int interval, int maxActive) {
        this(enabled, kind, redstone, delay, interval, maxActive, false);
    }

    /**
     * Redstone 3 matches no case in active(), so active() returns false for DEFAULT whatever the
     * power.
     */
    public static final ItemDropperSettings DEFAULT = new ItemDropperSettings(true, 0, 3, 0, 100, 1);

    /**
     * Every constructor and read() pass through these clamps. For example, interval 20 becomes 80,
     * maxActive 0 becomes 1 and kind 5 becomes 2.
     */
    public ItemDropperSettings {
        kind = Mth.clamp(kind, 0, 2);
        redstone = Mth.clamp(redstone, 0, 3);
        delay = Mth.clamp(delay, 0, 12_000);
        interval = Mth.clamp(interval, 80, 12_000);
        maxActive = Mth.clamp(maxActive, 1, 16);
    }

    public boolean active(boolean powered) {
        // Mode 0 ignores power, mode 1 needs power and mode 2 needs no power.
        return enabled && (redstone == 0 || (redstone == 1 && powered)
                || (redstone == 2 && !powered));
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Kind", kind);
        tag.putInt("Redstone", redstone);
        tag.putInt("Delay", delay);
        tag.putInt("Interval", interval);
        tag.putInt("MaxActive", maxActive);
        tag.putBoolean("Replace", replace);
        tag.putBoolean("ReplaceOnSignal", replaceOnSignal);
        return tag;
    }

    public static ItemDropperSettings read(CompoundTag tag) {
        // The presence of MaxActive alone decides whether the tag is read or DEFAULT is used.
        // Other missing keys read as 0 or false and are then clamped, so a missing Interval
        // becomes 80.
        return tag.contains("MaxActive")
                ? new ItemDropperSettings(
                tag.getBooleanOr("Enabled", false),
                tag.getIntOr("Kind", 0),
                tag.getIntOr("Redstone", 0),
                tag.getIntOr("Delay", 0),
                tag.getIntOr("Interval", 0),
                tag.getIntOr("MaxActive", 0),
                tag.getBooleanOr("Replace", false),
                tag.getBooleanOr("ReplaceOnSignal", false))
                : DEFAULT;
    }
}
