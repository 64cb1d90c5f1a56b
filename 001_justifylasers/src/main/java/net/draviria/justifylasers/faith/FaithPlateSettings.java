/*
 * Immutable faith plate settings, checked when built and stored as NBT. The constructor rejects
 * values out of range. read clamps every stored integer into those ranges and supplies defaults
 * for missing keys. active turns the redstone mode and power state into whether the plate fires.
 */
package net.draviria.justifylasers.faith;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record FaithPlateSettings(boolean enabled, int redstone, int flightTicks,
                                 int cooldown, int filter, int x, int y, int z,
                                 boolean highPrecision) {
    public static final int MAX_OFFSET = 1_024;
    public static final int MIN_FLIGHT_TICKS = 10;
    public static final int MAX_FLIGHT_TICKS = 1_200;

    /**
     * This overload sets highPrecision to true.
     */
    public FaithPlateSettings(boolean enabled, int redstone, int flightTicks,
                              int cooldown, int filter, int x, int y, int z) {
        this(enabled, redstone, flightTicks, cooldown, filter, x, y, z, true);
    }

    public FaithPlateSettings {
        // The offsets are widened to long so that Math.abs(Integer.MIN_VALUE), which stays
        // negative as an int, is still rejected.
        if (redstone < 0 || redstone > 2 || flightTicks < MIN_FLIGHT_TICKS
                || flightTicks > MAX_FLIGHT_TICKS || cooldown < 20 || cooldown > 600
                || filter < 0 || filter > 3 || Math.abs((long) x) > MAX_OFFSET
                || Math.abs((long) y) > MAX_OFFSET || Math.abs((long) z) > MAX_OFFSET) {
            throw new IllegalArgumentException("Invalid faith plate settings");
        }
    }

    public boolean active(boolean powered) {
        // Redstone 0 fires whatever the power, 1 only when powered, and 2 only when unpowered. A
        // disabled plate never fires.
        return enabled && (redstone == 0 || redstone == 1 && powered
                || redstone == 2 && !powered);
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("Enabled", enabled);
        tag.putBoolean("HighPrecision", highPrecision);
        tag.putInt("Redstone", redstone);
        tag.putInt("Flight", flightTicks);
        tag.putInt("Cooldown", cooldown);
        tag.putInt("Filter", filter);
        tag.putInt("X", x);
        tag.putInt("Y", y);
        tag.putInt("Z", z);
        return tag;
    }

    /**
     * Missing keys default to enabled, flight 40, cooldown 30, z 10 and high precision. Filter,
     * redstone, x and y default to 0. Clamping means corrupt integers never trip the constructor's
     * exception; for example, a stored cooldown of 5 loads as 20.
     */
    public static FaithPlateSettings read(CompoundTag tag) {
        return new FaithPlateSettings(
                !tag.contains("Enabled") || tag.getBooleanOr("Enabled", false),
                Mth.clamp(tag.getIntOr("Redstone", 0), 0, 2),
                Mth.clamp(tag.contains("Flight") ? tag.getIntOr("Flight", 0) : 40,
                        MIN_FLIGHT_TICKS, MAX_FLIGHT_TICKS),
                Mth.clamp(tag.contains("Cooldown") ? tag.getIntOr("Cooldown", 0) : 30, 20, 600),
                Mth.clamp(tag.getIntOr("Filter", 0), 0, 3),
                Mth.clamp(tag.getIntOr("X", 0), -MAX_OFFSET, MAX_OFFSET),
                Mth.clamp(tag.getIntOr("Y", 0), -MAX_OFFSET, MAX_OFFSET),
                Mth.clamp(tag.contains("Z") ? tag.getIntOr("Z", 0) : 10, -MAX_OFFSET, MAX_OFFSET),
                !tag.contains("HighPrecision") || tag.getBooleanOr("HighPrecision", false));
    }
}
