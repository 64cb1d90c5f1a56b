/*
 * Gel dispenser configuration that clamps out-of-range values rather than rejecting them, gates
 * activity on redstone mode, and round-trips through NBT.
 */
package net.draviria.justifylasers.gel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record GelDispenserSettings(boolean enabled, int redstone, int rate, int speed, int spread) {
    public static final GelDispenserSettings DEFAULT = new GelDispenserSettings(true, 0, 8, 35, 6);
    public static final int MAX_RATE = 1200, MAX_SPEED = 800, MAX_SPREAD = 80;

    public GelDispenserSettings {
        // Clamping on construction means e.g. rate 0 becomes 1 and speed 2 becomes 5.
        redstone = Mth.clamp(redstone, 0, 2);
        rate = Mth.clamp(rate, 1, MAX_RATE);
        speed = Mth.clamp(speed, 5, MAX_SPEED);
        spread = Mth.clamp(spread, 0, MAX_SPREAD);
    }
    public boolean active(boolean powered) {
        // Mode 0 ignores power, 1 needs power, 2 needs its absence.
        return enabled && (redstone == 0 || (redstone == 1 && powered) || (redstone == 2 && !powered));
    }
    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Enabled", enabled); tag.putInt("Redstone", redstone);
        tag.putInt("Rate", rate); tag.putInt("Speed", speed); tag.putInt("Spread", spread);
        return tag;
    }
    public static GelDispenserSettings read(CompoundTag tag) {
        // Only the Rate key decides between reading and DEFAULT; other missing keys read as false
        // or 0 and are then clamped, so a missing Speed becomes 5.
        return tag.contains("Rate") ? new GelDispenserSettings(tag.getBooleanOr("Enabled", false),
                tag.getIntOr("Redstone", 0), tag.getIntOr("Rate", 0), tag.getIntOr("Speed", 0),
                tag.getIntOr("Spread", 0)) : DEFAULT;
    }
}
