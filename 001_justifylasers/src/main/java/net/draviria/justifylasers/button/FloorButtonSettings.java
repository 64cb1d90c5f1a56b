package net.draviria.justifylasers.button;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

/**
 * Settings for the floor-button component: redstone output policy and NBT
 * round-tripping.
 */
public record FloorButtonSettings(boolean enabled, int mode, int strength, int releaseTicks, boolean inverted,
		boolean sounds) {
	public static final FloorButtonSettings DEFAULT = new FloorButtonSettings(true, 0, 15, 4, false, true);
	/**
	 * Largest supported release delay: one minute at 20 ticks per second.
	 */
	public static final int MAX_DELAY = 1200;

	/**
	 * Out-of-range values are clamped, not rejected: strength 0 becomes 1, and 5000 release ticks
	 * become 1200.
	 */
	public FloorButtonSettings {
		mode = Mth.clamp(mode, 0, 2);
		strength = Mth.clamp(strength, 1, 15);
		releaseTicks = Mth.clamp(releaseTicks, 0, MAX_DELAY);
	}

	/**
	 * Redstone output for the given pressed state.
	 */
	public int output(boolean pressed) {
		// An inverted button outputs strength while released; a disabled one always outputs 0.
		return enabled && pressed != inverted ? strength : 0;
	}

	public CompoundTag write() {
		CompoundTag n = new CompoundTag();
		n.putBoolean("Enabled", enabled);
		n.putInt("Mode", mode);
		n.putInt("Strength", strength);
		n.putInt("Release", releaseTicks);
		n.putBoolean("Inverted", inverted);
		n.putBoolean("Sounds", sounds);
		return n;
	}

	public static FloorButtonSettings read(CompoundTag n) {
		if(n.isEmpty())
			return DEFAULT;
		// Missing keys read as false or 0, except "Sounds", which reads as true.
		return new FloorButtonSettings(n.getBooleanOr("Enabled", false), n.getIntOr("Mode", 0),
				n.getIntOr("Strength", 0), n.getIntOr("Release", 0), n.getBooleanOr("Inverted", false),
				!n.contains("Sounds") || n.getBooleanOr("Sounds", false));
	}
}
