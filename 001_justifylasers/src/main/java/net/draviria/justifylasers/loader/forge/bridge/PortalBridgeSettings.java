/*
 * Holds one portal bridge's length, colour, on/off switch and redstone mode, and stores them in
 * NBT. The constructor rejects out-of-range values. `read` instead clamps or masks the stored
 * numbers, so a tag with odd values still loads. `active` combines the switch with the redstone
 * mode to decide whether the bridge runs.
 */
package net.draviria.justifylasers.loader.forge.bridge;

import net.minecraft.nbt.CompoundTag;

/** Per-bridge tuning. */
public record PortalBridgeSettings(int length, int rgb, boolean enabled, int redstone) {
	public static final PortalBridgeSettings DEFAULT = new PortalBridgeSettings(16, 0x55E6FF, true, 0);

	public PortalBridgeSettings {
		// Valid ranges are length 1–512, rgb a 24-bit colour, and redstone mode 0, 1 or 2.
		if (length < 1 || length > 512 || rgb < 0 || rgb > 0xFFFFFF || redstone < 0 || redstone > 2) {
			throw new IllegalArgumentException("Invalid bridge settings");
		}
	}
	/**
	 * Mode 0 ignores redstone, mode 1 needs power, and mode 2 needs no power; for mode 2, (false
	 * == powered) is true only when unpowered.
	 */
	public boolean active(boolean redstonePowered) { return enabled && (redstone == 0 || (redstone == 1) == redstonePowered); }

	public CompoundTag write() {
		CompoundTag nbt = new CompoundTag();
		nbt.putInt("Length", length);
		nbt.putInt("Color", rgb);
		nbt.putBoolean("Enabled", enabled);
		nbt.putInt("Redstone", redstone);
		return nbt;
	}
	public static PortalBridgeSettings read(CompoundTag nbt) {
		// A tag without Length is treated as having no saved settings.
		if (!nbt.contains("Length")) return DEFAULT;
		// A missing Enabled key counts as enabled, and the colour is masked to its low 24 bits.
		return new PortalBridgeSettings(Math.max(1, Math.min(512, nbt.getInt("Length"))),
				nbt.getInt("Color") & 0xFFFFFF,
				!nbt.contains("Enabled") || nbt.getBoolean("Enabled"),
				Math.max(0, Math.min(2, nbt.getInt("Redstone"))));
	}
}
