/*
 * Immutable excursion-funnel configuration that checks its fields when built and round-trips
 * through NBT. It also decides, from redstone signals, whether the funnel runs and which way it
 * flows. In DUAL input mode the enable and reverse decisions read separate signals from
 * FunnelSignals. In SHARED mode both decisions read the one shared signal.
 */
package net.draviria.justifylasers.loader.neoforge.funnel;

import net.minecraft.nbt.CompoundTag;

public record FunnelSettings(int length, int speed, boolean enabled, int redstone, boolean reversed,
							 boolean reverseWithSignal, InputMode inputMode) {
	public static final int MAX_LENGTH = 1024;
	public static final int MAX_SPEED = 60;
	public static final FunnelSettings DEFAULT = new FunnelSettings(32, 3, true, 0, false, true, InputMode.DUAL);

	public enum InputMode { SHARED, DUAL }

	/**
	 * This shorter constructor defaults to SHARED input, while DEFAULT uses DUAL.
	 */
	public FunnelSettings(int length, int speed, boolean enabled, int redstone, boolean reversed,
						  boolean reverseWithSignal) {
		this(length, speed, enabled, redstone, reversed, reverseWithSignal, InputMode.SHARED);
	}

	public FunnelSettings {
		if (length < 1 || length > MAX_LENGTH || speed < 1 || speed > MAX_SPEED || redstone < 0 || redstone > 2 || inputMode == null) {
			throw new IllegalArgumentException("Invalid excursion funnel settings");
		}
	}

	/**
	 * redstone 0 ignores the signal, 1 runs only when powered and 2 runs only when unpowered. For
	 * example, redstone 2 with signal true gives (false == true), which is false.
	 */
	public boolean active(boolean signal) { return enabled && (redstone == 0 || (redstone == 1) == signal); }

	/**
	 * The XOR lets a signal flip the configured direction: reversed=true, reverseWithSignal=true
	 * and signal=true give false.
	 */
	public boolean reverse(boolean signal) { return reversed ^ (reverseWithSignal && signal); }

	public boolean active(FunnelSignals signals) {
		return active(inputMode == InputMode.DUAL ? signals.enable() : signals.shared());
	}

	public boolean reverse(FunnelSignals signals) {
		return reverse(inputMode == InputMode.DUAL ? signals.reverse() : signals.shared());
	}

	public CompoundTag write() {
		CompoundTag t = new CompoundTag();
		t.putInt("Length", length);
		t.putInt("Speed", speed);
		t.putBoolean("Enabled", enabled);
		t.putInt("Redstone", redstone);
		t.putBoolean("Reversed", reversed);
		t.putBoolean("ReverseWithSignal", reverseWithSignal);
		t.putInt("InputMode", inputMode.ordinal());
		return t;
	}

	/**
	 * A tag without Length yields DEFAULT. Otherwise each int is clamped into the range the
	 * compact constructor checks, so out-of-range stored values load instead of throwing. A
	 * missing InputMode falls back to ordinal 0, which is SHARED.
	 */
	public static FunnelSettings read(CompoundTag t) {
		if (!t.contains("Length")) return DEFAULT;
		int mode = t.contains("InputMode") ? t.getIntOr("InputMode", 0) : 0;
		return new FunnelSettings(Math.max(1, Math.min(MAX_LENGTH, t.getIntOr("Length", 0))),
				Math.max(1, Math.min(MAX_SPEED, t.getIntOr("Speed", 0))), t.getBooleanOr("Enabled", false),
				Math.max(0, Math.min(2, t.getIntOr("Redstone", 0))),
				t.getBooleanOr("Reversed", false), t.getBooleanOr("ReverseWithSignal", false),
				InputMode.values()[Math.max(0, Math.min(InputMode.values().length - 1, mode))]);
	}
}
