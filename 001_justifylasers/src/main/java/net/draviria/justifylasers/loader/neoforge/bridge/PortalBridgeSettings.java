/*
 * Immutable bridge settings that round-trip through an NBT compound: write stores all four fields
 * under fixed keys, and read rebuilds them while clamping each value so loaded data always passes
 * the constructor's range check.
 */
package net.draviria.justifylasers.loader.neoforge.bridge;

import net.minecraft.nbt.CompoundTag;

/// Per-bridge settings. Redstone mode 0 ignores power, 1 needs a signal, 2 needs no signal.
public record PortalBridgeSettings(int length, int rgb, boolean enabled, int redstone) {
    public static final PortalBridgeSettings DEFAULT = new PortalBridgeSettings(16, 0x55E6FF, true, 0);

    /**
     * Out-of-range values throw rather than being clamped, and read clamps first so saved data
     * never reaches this throw.
     */
    public PortalBridgeSettings {
        if (length < 1 || length > 512 || rgb < 0 || rgb > 0xFFFFFF || redstone < 0 || redstone > 2)
            throw new IllegalArgumentException("Invalid bridge settings");
    }

    public boolean active(boolean powered) {
        // Mode 1 makes the bridge active only while powered and mode 2 only while unpowered,
        // always gated by enabled; for example, mode 2 with powered false gives (false == false),
        // so the result is true.
        return enabled && (redstone == 0 || (redstone == 1) == powered);
    }

    public CompoundTag write() {
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("Length", length);
        nbt.putInt("Color", rgb);
        nbt.putBoolean("Enabled", enabled);
        nbt.putInt("Redstone", redstone);
        return nbt;
    }

    public static PortalBridgeSettings read(CompoundTag nbt) {
        // A tag without Length counts as unsaved and yields DEFAULT. Otherwise a missing Enabled
        // key reads as true, and the colour is masked to 24 bits.
        if (!nbt.contains("Length")) return DEFAULT;
        return new PortalBridgeSettings(
                Math.max(1, Math.min(512, nbt.getIntOr("Length", 0))),
                nbt.getIntOr("Color", 0) & 0xFFFFFF,
                !nbt.contains("Enabled") || nbt.getBooleanOr("Enabled", false),
                Math.max(0, Math.min(2, nbt.getIntOr("Redstone", 0))));
    }
}
