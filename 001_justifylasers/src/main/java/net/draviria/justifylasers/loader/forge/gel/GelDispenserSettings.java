/*
 * Immutable dropper configuration. The canonical constructor clamps every numeric field, so values
 * built in code or read from NBT always lie in range. write and read round-trip the fields through
 * a CompoundTag.
 */
package net.draviria.justifylasers.loader.forge.gel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/** Validated physical configuration carried by gel droppers. */
public record GelDispenserSettings(boolean enabled, int redstone, int rate, int speed, int spread) {
    public static final GelDispenserSettings DEFAULT = new GelDispenserSettings(true, 0, 8, 35, 6);
    public static final int MAX_RATE = 1200, MAX_SPEED = 800, MAX_SPREAD = 80;
    public GelDispenserSettings {
        // redstone is a mode. 0 ignores power, 1 needs power and 2 needs no power, as active
        // checks.
        redstone = Mth.clamp(redstone, 0, 2); rate = Mth.clamp(rate, 1, MAX_RATE);
        speed = Mth.clamp(speed, 5, MAX_SPEED); spread = Mth.clamp(spread, 0, MAX_SPREAD);
    }
    public boolean active(boolean powered) { return enabled && (redstone == 0 || redstone == 1 && powered || redstone == 2 && !powered); }
    public CompoundTag write() {
        CompoundTag n = new CompoundTag(); n.putBoolean("Enabled", enabled); n.putInt("Redstone", redstone);
        n.putInt("Rate", rate); n.putInt("Speed", speed); n.putInt("Spread", spread); return n;
    }
    public static GelDispenserSettings read(CompoundTag n) {
        // A tag without Rate yields DEFAULT. Otherwise missing keys read as 0 or false and are
        // clamped, so a missing Speed becomes 5.
        return n.contains("Rate") ? new GelDispenserSettings(n.getBoolean("Enabled"), n.getInt("Redstone"),
            n.getInt("Rate"), n.getInt("Speed"), n.getInt("Spread")) : DEFAULT;
    }
}
