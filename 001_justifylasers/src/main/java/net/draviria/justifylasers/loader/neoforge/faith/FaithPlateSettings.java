/*
 * Immutable faith plate configuration that rejects out-of-range values when constructed and is
 * saved to and loaded from NBT under fixed keys. read clamps every stored value into range, so
 * loading never fails the constructor's check.
 */
package net.draviria.justifylasers.loader.neoforge.faith;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record FaithPlateSettings(boolean enabled, int redstone, int flightTicks, int cooldown, int filter, int x,
                                 int y, int z, boolean highPrecision) {
    public static final int MAX_OFFSET = 1024;

    public static final int MIN_FLIGHT_TICKS = 10;

    public static final int MAX_FLIGHT_TICKS = 1200;

    public FaithPlateSettings(final boolean enabled, final int redstone, final int flightTicks, final int cooldown,
                              final int filter, final int x, final int y, final int z) {
        this(enabled, redstone, flightTicks, cooldown, filter, x, y, z, true);
    }

    /**
     * Allowed ranges are redstone 0 to 2, flight 10 to 1200 ticks, cooldown 20 to 600 ticks,
     * filter 0 to 3 and each offset within ±1024. Offsets are widened to long so that Math.abs of
     * Integer.MIN_VALUE can't stay negative and pass.
     */
    public FaithPlateSettings(final boolean enabled, final int redstone, final int flightTicks, final int cooldown,
                              final int filter, final int x, final int y, final int z, final boolean highPrecision) {
        if (redstone < 0
                || redstone > 2
                || flightTicks < MIN_FLIGHT_TICKS
                || flightTicks > MAX_FLIGHT_TICKS
                || cooldown < 20
                || cooldown > 600
                || filter < 0
                || filter > 3
                || Math.abs((long) x) > MAX_OFFSET
                || Math.abs((long) y) > MAX_OFFSET
                || Math.abs((long) z) > MAX_OFFSET) {
            throw new IllegalArgumentException("Invalid faith plate settings");
        }

        this.enabled = enabled;
        this.redstone = redstone;
        this.flightTicks = flightTicks;
        this.cooldown = cooldown;
        this.filter = filter;
        this.x = x;
        this.y = y;
        this.z = z;
        this.highPrecision = highPrecision;
    }

    /**
     * Redstone mode 0 ignores power, 1 needs power and 2 needs no power; a disabled plate is never
     * active.
     */
    public boolean active(final boolean power) {
        return enabled && (redstone == 0 || redstone == 1 && power || redstone == 2 && !power);
    }

    public CompoundTag write() {
        final var n = new CompoundTag();
        n.putBoolean("Enabled", enabled);
        n.putBoolean("HighPrecision", highPrecision);
        n.putInt("Redstone", redstone);
        n.putInt("Flight", flightTicks);
        n.putInt("Cooldown", cooldown);
        n.putInt("Filter", filter);
        n.putInt("X", x);
        n.putInt("Y", y);
        n.putInt("Z", z);
        return n;
    }

    /**
     * Missing keys fall back to enabled, high precision on, flight 40, cooldown 30, offset (0, 0,
     * 10), and filter and redstone 0. Values that are present are clamped, so a stored flight of 5
     * loads as 10.
     */
    public static FaithPlateSettings read(final CompoundTag n) {
        return new FaithPlateSettings(
                !n.contains("Enabled") || n.getBooleanOr("Enabled", false),
                Mth.clamp(n.getIntOr("Redstone", 0), 0, 2),
                Mth.clamp(n.contains("Flight") ? n.getIntOr("Flight", 0) : 40,
                        MIN_FLIGHT_TICKS,
                        MAX_FLIGHT_TICKS),
                Mth.clamp(n.contains("Cooldown") ? n.getIntOr("Cooldown", 0) : 30, 20, 600),
                Mth.clamp(n.getIntOr("Filter", 0), 0, 3),
                Mth.clamp(n.getIntOr("X", 0), -MAX_OFFSET, MAX_OFFSET),
                Mth.clamp(n.getIntOr("Y", 0), -MAX_OFFSET, MAX_OFFSET),
                Mth.clamp(n.contains("Z") ? n.getIntOr("Z", 0) : 10,
                        -MAX_OFFSET,
                        MAX_OFFSET),
                !n.contains("HighPrecision") || n.getBooleanOr("HighPrecision", false));
    }
}
