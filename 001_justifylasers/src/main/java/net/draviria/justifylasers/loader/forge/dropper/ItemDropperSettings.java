/*
 * Immutable dropper configuration whose canonical constructor clamps every numeric field, so each
 * instance, including one read from NBT, stays in range. active() combines the enabled flag with
 * the redstone mode, and write() and read() store the settings in NBT.
 */
package net.draviria.justifylasers.loader.forge.dropper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record ItemDropperSettings(boolean enabled, int kind, int redstone,
                                  int delay, int interval, int maxActive, boolean replace,
                                  boolean replaceOnSignal) {
    /**
     * The shorter constructors default replace and then replaceOnSignal to false.
     */
    public ItemDropperSettings(boolean enabled, int kind, int redstone, int delay,
                               int interval, int maxActive, boolean replace) {
        this(enabled, kind, redstone, delay, interval, maxActive, replace, false);
    }
    public ItemDropperSettings(boolean enabled, int kind, int redstone,
                               int delay, int interval, int maxActive) {
        this(enabled, kind, redstone, delay, interval, maxActive, false);
    }
    /**
     * Defaults: enabled, kind 0, redstone mode 3, no delay, interval 100, one active output.
     */
    public static final ItemDropperSettings DEFAULT =
            new ItemDropperSettings(true, 0, 3, 0, 100, 1);

    public ItemDropperSettings {
        kind = Mth.clamp(kind, 0, 2);
        redstone = Mth.clamp(redstone, 0, 3);
        delay = Mth.clamp(delay, 0, 12_000);
        // Interval has a floor of 80, so a stored 20 becomes 80.
        interval = Mth.clamp(interval, 80, 12_000);
        maxActive = Mth.clamp(maxActive, 1, 16);
    }

    public boolean active(boolean powered) {
        // Mode 0 is active regardless of power, 1 only when powered and 2 only when unpowered.
        // Mode 3, which DEFAULT uses, is never active.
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
        // A tag without MaxActive yields DEFAULT. Otherwise, missing keys read as 0 or false and
        // are then clamped, so a missing Interval becomes 80.
        return tag.contains("MaxActive")
                ? new ItemDropperSettings(tag.getBoolean("Enabled"),
                        tag.getInt("Kind"), tag.getInt("Redstone"), tag.getInt("Delay"),
                        tag.getInt("Interval"), tag.getInt("MaxActive"),
                        tag.getBoolean("Replace"), tag.getBoolean("ReplaceOnSignal"))
                : DEFAULT;
    }
}
