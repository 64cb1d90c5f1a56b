/*
 * Holds an operator's floor-button options and turns a pressed state into a redstone level. The
 * compact constructor clamps mode, strength and release delay, so any input gives a usable record.
 * `write` and `read` store the fields under fixed NBT keys.
 */
package net.draviria.justifylasers.loader.forge.button;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/** Operator settings for a floor button. */
public record FloorButtonSettings(boolean enabled, int mode, int strength, int releaseTicks,
		boolean inverted, boolean sounds) {
	public static final FloorButtonSettings DEFAULT = new FloorButtonSettings(true, 0, 15, 4, false, true);
	public static final int MAX_DELAY = 1200;

	/**
	 * Out-of-range values are clamped, not rejected: strength 0 becomes 1 and release 5000 becomes
	 * 1200.
	 */
	public FloorButtonSettings {
		mode = Mth.clamp(mode, 0, 2);
		strength = Mth.clamp(strength, 1, 15);
		releaseTicks = Mth.clamp(releaseTicks, 0, MAX_DELAY);
	}
	/** Redstone signal level for the given pressed state. */
	public int output(boolean visiblyPressed) {
		// Inversion flips the pressed state: unpressed and inverted with strength 15 gives 15, and
		// disabled always gives 0.
		return enabled && visiblyPressed != inverted ? strength : 0;
	}
	public CompoundTag write() {
		CompoundTag n = new CompoundTag();
		n.putBoolean("Enabled", enabled);
		n.putInt("Mode", mode); n.putInt("Strength", strength);
		n.putInt("Release", releaseTicks); n.putBoolean("Inverted", inverted);
		n.putBoolean("Sounds", sounds);
		return n;
	}
	public static FloorButtonSettings read(CompoundTag n) {
		// Only a fully empty tag gives DEFAULT. Otherwise missing keys read as false or 0, except
		// Sounds, which stays on, and a missing strength clamps to 1.
		if (n.isEmpty()) return DEFAULT;
		return new FloorButtonSettings(n.getBoolean("Enabled"), n.getInt("Mode"),
				n.getInt("Strength"), n.getInt("Release"), n.getBoolean("Inverted"),
				!n.contains("Sounds") || n.getBoolean("Sounds"));
	}
}
