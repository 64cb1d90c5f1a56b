/*
 * Validated emitter settings: span length 1 to 128, an on/off switch, a redstone rule 0 to 2, base
 * lethality, whether a signal flips it, and which inputs are read. The active and lethal methods
 * combine these with FizzlerSignals, and write and read store them in NBT.
 */
package net.draviria.justifylasers.loader.neoforge.fizzler;

import net.minecraft.nbt.CompoundTag;

public record FizzlerSettings(
    int length, boolean enabled, int redstone, boolean lethal,
    boolean switchWithSignal, FizzlerSettings.InputMode inputMode
) {
    public static final int MAX_LENGTH = 128;
    public enum InputMode { SHARED, DUAL }
    public static final FizzlerSettings DEFAULT = new FizzlerSettings(8, true, 0, false, true, InputMode.DUAL);

    /**
     * Non-lethal, no signal switching, reading the shared input.
     */
    public FizzlerSettings(int length, boolean enabled, int redstone) {
        this(length, enabled, redstone, false, false, InputMode.SHARED);
    }

    public FizzlerSettings(int length, boolean enabled, int redstone, boolean lethal,
                           boolean switchWithSignal, InputMode inputMode) {
        if (length < 1 || length > MAX_LENGTH || redstone < 0 || redstone > 2 || inputMode == null)
            throw new IllegalArgumentException("Invalid field settings");
        this.length = length;
        this.enabled = enabled;
        this.redstone = redstone;
        this.lethal = lethal;
        this.switchWithSignal = switchWithSignal;
        this.inputMode = inputMode;
    }

    public boolean active(boolean signal) {
        // Redstone 0 ignores the signal, 1 needs it on, 2 needs it off; e.g. 2 with no signal
        // gives (false == false), so true.
        return enabled && (redstone == 0 || redstone == 1 == signal);
    }

    /** Dual mode reads the enable input, shared mode the shared one. */
    public boolean active(FizzlerSignals signals) {
        return active(inputMode == InputMode.DUAL ? signals.enable() : signals.shared());
    }

    /**
     * When switching is on, a signal inverts the base lethality: dual mode reads select, shared
     * mode the shared input.
     */
    public boolean lethal(FizzlerSignals signals) {
        return lethal ^ (switchWithSignal && (inputMode == InputMode.DUAL
            ? signals.select() : signals.shared()));
    }

    public CompoundTag write() {
        CompoundTag n = new CompoundTag();
        n.putInt("Length", length);
        n.putBoolean("Enabled", enabled);
        n.putInt("Redstone", redstone);
        n.putBoolean("Lethal", lethal);
        n.putBoolean("SwitchWithSignal", switchWithSignal);
        // Stored by ordinal: SHARED 0, DUAL 1.
        n.putInt("InputMode", inputMode.ordinal());
        return n;
    }

    public static FizzlerSettings read(CompoundTag n) { return read(n, false); }

    /**
     * Out-of-range numbers are clamped and a missing Enabled means enabled; a tag without Length
     * gets length 8, signal switching and dual input, and a missing Lethal takes legacyLethal.
     */
    public static FizzlerSettings read(CompoundTag n, boolean legacyLethal) {
        return new FizzlerSettings(
            n.contains("Length") ? Math.max(1, Math.min(MAX_LENGTH, n.getIntOr("Length", 0))) : DEFAULT.length(),
            !n.contains("Enabled") || n.getBooleanOr("Enabled", false),
            Math.max(0, Math.min(2, n.getIntOr("Redstone", 0))),
            n.contains("Lethal") ? n.getBooleanOr("Lethal", false) : legacyLethal,
            n.contains("Length") ? n.getBooleanOr("SwitchWithSignal", false) : true,
            n.contains("Length") ? (n.getIntOr("InputMode", 0) == 1 ? InputMode.DUAL : InputMode.SHARED) : InputMode.DUAL
        );
    }
}
