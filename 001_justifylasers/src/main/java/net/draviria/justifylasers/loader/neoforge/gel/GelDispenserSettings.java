/*
 * Gel dispenser configuration that clamps out-of-range values rather than rejecting them, decides
 * activity from redstone and round-trips through NBT.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record GelDispenserSettings(boolean enabled, int redstone, int rate, int speed, int spread) {
	public static final GelDispenserSettings DEFAULT = new GelDispenserSettings(true, 0, 8, 35, 6);
	public static final int MAX_RATE = 1200;
	public static final int MAX_SPEED = 800;
	public static final int MAX_SPREAD = 80;

	/**
	 * For example, rate 0 becomes 1 and spread 100 becomes 80. Speed's floor is 5, not 1.
	 */
	public GelDispenserSettings {
		redstone = Mth.clamp(redstone, 0, 2);
		rate = Mth.clamp(rate, 1, MAX_RATE);
		speed = Mth.clamp(speed, 5, MAX_SPEED);
		spread = Mth.clamp(spread, 0, MAX_SPREAD);
	}

	public boolean active(boolean powered) {
		// redstone 0 is always on, 1 needs power and 2 needs no power. All three are gated by
		// enabled.
		return enabled && (redstone == 0 || redstone == 1 && powered || redstone == 2 && !powered);
	}

	public CompoundTag write() {
		CompoundTag t = new CompoundTag();
		t.putBoolean("Enabled", enabled); t.putInt("Redstone", redstone); t.putInt("Rate", rate);
		t.putInt("Speed", speed); t.putInt("Spread", spread); return t;
	}

	/**
	 * Only Rate decides between reading the tag and using DEFAULT. Other missing keys read as
	 * false or 0 and are then clamped, so a missing Speed becomes 5.
	 */
	public static GelDispenserSettings read(CompoundTag t) {
		return t.contains("Rate") ? new GelDispenserSettings(t.getBooleanOr("Enabled", false),
				t.getIntOr("Redstone", 0), t.getIntOr("Rate", 0), t.getIntOr("Speed", 0),
				t.getIntOr("Spread", 0)) : DEFAULT;
	}
}
