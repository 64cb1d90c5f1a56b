package net.draviria.justifylasers.bridge;

import net.minecraft.nbt.CompoundTag;

/**
 * User settings of a portal bridge: the maximum bridged distance (in blocks),
 * the projected colour, and redstone gating. Pure data with NBT round-tripping
 * and the active-state predicate.
 */
public record PortalBridgeSettings(int length, int rgb, boolean enabled, int redstone) {
	/**
	 * Defaults: a 16-block cyan bridge, enabled and not gated by redstone.
	 */
	public static final PortalBridgeSettings DEFAULT = new PortalBridgeSettings(16, 0x55E6FF, true, 0);

	/**
	 * Out-of-range values throw rather than clamp: length 1 to 512, colour within 24 bits,
	 * redstone mode 0 to 2.
	 */
	public PortalBridgeSettings {
		if(length < 1 || length > 512 || rgb < 0 || rgb > 0xFFFFFF || redstone < 0 || redstone > 2)
			throw new IllegalArgumentException("Invalid bridge settings");
	}

	/**
	 * Whether the bridge should be projecting this tick.
	 * 
	 * @param powered
	 *            whether the controller block receives a redstone signal
	 */
	public boolean active(boolean powered) {
		// Parses as (redstone == 1) == powered, so mode 1 needs a signal, mode 2 needs none and
		// mode 0 ignores it.
		return enabled && (redstone == 0 || redstone == 1 == powered);
	}

	/**
	 * Serialises the settings to NBT.
	 */
	public CompoundTag write() {
		CompoundTag nbt = new CompoundTag();
		nbt.putInt("Length", length);
		nbt.putInt("Color", rgb);
		nbt.putBoolean("Enabled", enabled);
		nbt.putInt("Redstone", redstone);
		return nbt;
	}

	/**
	 * Reads settings from NBT; {@link #DEFAULT} for a tag without a length.
	 */
	public static PortalBridgeSettings read(CompoundTag nbt) {
		if(!nbt.contains("Length"))
			return DEFAULT;
		// Clamping and masking keep stored values from throwing in the constructor; a missing
		// "Enabled" reads as true.
		return new PortalBridgeSettings(Math.max(1, Math.min(512, nbt.getIntOr("Length", 0))), nbt.getIntOr("Color", 0) & 0xFFFFFF,
				!nbt.contains("Enabled") || nbt.getBooleanOr("Enabled", false),
				Math.max(0, Math.min(2, nbt.getIntOr("Redstone", 0))));
	}
}
