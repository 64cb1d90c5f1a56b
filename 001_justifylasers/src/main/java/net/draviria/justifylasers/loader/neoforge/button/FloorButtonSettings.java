/*
 * Immutable floor-button output settings with an NBT round-trip. The constructor clamps mode to 0
 * to 2, strength to 1 to 15 and release delay to 0 to MAX_DELAY, so any stored values become
 * usable instead of throwing.
 */
package net.draviria.justifylasers.loader.neoforge.button;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/// Shared output policy and timing for all floor-button variants. Delay survives save/load and is
/// capped at 1200 ticks.
public record FloorButtonSettings(boolean enabled, int mode, int strength, int releaseTicks,
                                  boolean inverted, boolean sounds) {
    public static final FloorButtonSettings DEFAULT = new FloorButtonSettings(true, 0, 15, 4, false, true);
    public static final int MAX_DELAY = 1200;

    public FloorButtonSettings {
        mode = Mth.clamp(mode, 0, 2);
        strength = Mth.clamp(strength, 1, 15);
        releaseTicks = Mth.clamp(releaseTicks, 0, MAX_DELAY);
    }

    public int output(boolean pressed) {
        // pressed and inverted combine as an exclusive or: an inverted, unpressed button emits
        // strength, and a disabled button always emits 0.
        return enabled && pressed != inverted ? strength : 0;
    }

    public CompoundTag write() {
        var nbt = new CompoundTag();
        nbt.putBoolean("Enabled", enabled);
        nbt.putInt("Mode", mode);
        nbt.putInt("Strength", strength);
        nbt.putInt("Release", releaseTicks);
        nbt.putBoolean("Inverted", inverted);
        nbt.putBoolean("Sounds", sounds);
        return nbt;
    }

    public static FloorButtonSettings read(CompoundTag nbt) {
        // Only a fully empty tag yields DEFAULT. A partial tag reads a missing Enabled as false, a
        // missing Strength as 0 (clamped to 1) and a missing Sounds as true.
        if (nbt.isEmpty()) return DEFAULT;
        return new FloorButtonSettings(nbt.getBooleanOr("Enabled", false),
                nbt.getIntOr("Mode", 0), nbt.getIntOr("Strength", 0), nbt.getIntOr("Release", 0),
                nbt.getBooleanOr("Inverted", false),
                !nbt.contains("Sounds") || nbt.getBooleanOr("Sounds", false));
    }
}
