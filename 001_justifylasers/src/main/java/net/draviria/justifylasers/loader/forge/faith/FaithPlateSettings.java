/*
 * An immutable faith plate configuration holding the redstone mode, flight time, cooldown, entity
 * filter, target offset and precision flag. It can be written to and read from NBT. The
 * constructor throws on out-of-range values, while read() clamps values and fills in defaults so
 * that any stored tag yields a valid record.
 */
package net.draviria.justifylasers.loader.forge.faith;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record FaithPlateSettings(
	boolean enabled, int redstone, int flightTicks, int cooldown, int filter, int x, int y, int z,
	boolean highPrecision) {
	public static final int MAX_OFFSET = 1024;
	public static final int MIN_FLIGHT_TICKS = 10;
	public static final int MAX_FLIGHT_TICKS = 1200;

	public FaithPlateSettings(boolean enabled, int redstone, int flightTicks, int cooldown, int filter, int x, int y, int z) {
		// Defaults to high precision.
		this(enabled, redstone, flightTicks, cooldown, filter, x, y, z, true);
	}

	public FaithPlateSettings {
		// Allowed ranges: redstone 0 to 2, flight 10 to 1200 ticks, cooldown 20 to 600, filter 0
		// to 3, and offsets within 1024. The long cast keeps Math.abs(Integer.MIN_VALUE) from
		// staying negative and slipping through.
		if (redstone < 0 || redstone > 2 || flightTicks < MIN_FLIGHT_TICKS
				|| flightTicks > MAX_FLIGHT_TICKS || cooldown < 20
				|| cooldown > 600 || filter < 0 || filter > 3
				|| Math.abs((long) x) > MAX_OFFSET || Math.abs((long) y) > MAX_OFFSET
				|| Math.abs((long) z) > MAX_OFFSET)
			throw new IllegalArgumentException("Invalid faith plate settings");
	}

	public boolean active(boolean power) {
		// Redstone mode 0 ignores power, 1 needs power, and 2 needs the plate unpowered.
		return enabled && (redstone == 0 || redstone == 1 && power || redstone == 2 && !power);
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

	public static FaithPlateSettings read(CompoundTag tag) {
		// Missing keys default to enabled, 40 flight ticks, 30 cooldown, Z 10 and high precision;
		// the remaining fields default to 0.
		return new FaithPlateSettings(
			!tag.contains("Enabled") || tag.getBoolean("Enabled"),
			Mth.clamp(tag.getInt("Redstone"), 0, 2),
			Mth.clamp(tag.contains("Flight") ? tag.getInt("Flight") : 40, MIN_FLIGHT_TICKS, MAX_FLIGHT_TICKS),
			Mth.clamp(tag.contains("Cooldown") ? tag.getInt("Cooldown") : 30, 20, 600),
			Mth.clamp(tag.getInt("Filter"), 0, 3),
			Mth.clamp(tag.getInt("X"), -MAX_OFFSET, MAX_OFFSET),
			Mth.clamp(tag.getInt("Y"), -MAX_OFFSET, MAX_OFFSET),
			Mth.clamp(tag.contains("Z") ? tag.getInt("Z") : 10, -MAX_OFFSET, MAX_OFFSET),
			!tag.contains("HighPrecision") || tag.getBoolean("HighPrecision"));
	}
}
