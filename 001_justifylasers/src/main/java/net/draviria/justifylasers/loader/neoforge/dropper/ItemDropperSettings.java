/*
 * Immutable dropper settings. The compact constructor clamps every numeric field, and the data is
 * saved to and read from a compound tag. The shorter constructors set replace and replaceOnSignal
 * to false. read returns DEFAULT when "MaxActive" is absent and otherwise goes through the
 * clamping constructor, so saved values outside a range are pulled back into it.
 */
package net.draviria.justifylasers.loader.neoforge.dropper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * Automation settings for an item dropper.
 */
public record ItemDropperSettings(boolean enabled, int kind, int redstone, int delay,
                                         int interval, int maxActive, boolean replace, boolean replaceOnSignal) {
    public ItemDropperSettings(boolean enabled, int kind, int redstone, int delay,
                               int interval, int maxActive, boolean replace) {
        this(enabled, kind, redstone, delay, interval, maxActive, replace, false);
    }
    public ItemDropperSettings(boolean enabled, int kind, int redstone, int delay,
                               int interval, int maxActive) {
        this(enabled, kind, redstone, delay, interval, maxActive, false);
    }
    /**
     * With redstone mode 3, DEFAULT is enabled but never reports active. It also has kind 0, no
     * delay, interval 100 and one active output.
     */
    public static final ItemDropperSettings DEFAULT =
            new ItemDropperSettings(true, 0, 3, 0, 100, 1);
    public ItemDropperSettings {
        // Clamping examples: interval 20 becomes 80, maxActive 0 becomes 1, kind 5 becomes 2, and
        // redstone -1 becomes 0.
        kind = Mth.clamp(kind, 0, 2); redstone = Mth.clamp(redstone, 0, 3);
        delay = Mth.clamp(delay, 0, 12_000); interval = Mth.clamp(interval, 80, 12_000);
        maxActive = Mth.clamp(maxActive, 1, 16);
    }
    /**
     * Mode 0 runs whenever enabled, mode 1 only when powered and mode 2 only when unpowered. Mode
     * 3, the only other value left after clamping, always gives false.
     */
    public boolean active(boolean powered) { return enabled && (redstone == 0
            || redstone == 1 && powered || redstone == 2 && !powered); }
    public CompoundTag write() {
        CompoundTag n = new CompoundTag();
        n.putBoolean("Enabled", enabled); n.putInt("Kind", kind); n.putInt("Redstone", redstone);
        n.putInt("Delay", delay); n.putInt("Interval", interval);
        n.putInt("MaxActive", maxActive); n.putBoolean("Replace", replace);
        n.putBoolean("ReplaceOnSignal", replaceOnSignal); return n;
    }
    /**
     * Only "MaxActive" decides which path is taken. If a tag has it but lacks other keys, the
     * fallbacks are then clamped: a missing Interval becomes 0, then 80, and Enabled becomes
     * false.
     */
    public static ItemDropperSettings read(CompoundTag n) { return n.contains("MaxActive")
            ? new ItemDropperSettings(n.getBooleanOr("Enabled", false),
            n.getIntOr("Kind", 0), n.getIntOr("Redstone", 0), n.getIntOr("Delay", 0),
            n.getIntOr("Interval", 0), n.getIntOr("MaxActive", 0),
            n.getBooleanOr("Replace", false), n.getBooleanOr("ReplaceOnSignal", false))
            : DEFAULT; }
}
