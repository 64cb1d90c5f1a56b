package net.draviria.justifylasers.fizzler;

import net.minecraft.nbt.CompoundTag;

/**
 * Persisted settings of a fizzler field.
 *
 * <p>{@code length} is the distance the field extends, in blocks. {@code redstone} selects how
 * the signal is used: {@code 0} ignores it, {@code 1} needs it on, {@code 2} needs it off.
 */
public record FizzlerSettings(int length, boolean enabled, int redstone, boolean lethal,
        boolean switchWithSignal, InputMode inputMode) {
    public static final int MAX_LENGTH = 128;

    /**
     * Saved by ordinal, and read treats 1 as DUAL, so reordering these constants changes how saved
     * fields load.
     */
    public enum InputMode {
        SHARED,
        DUAL
    }

    /** An enabled, non-lethal 8-block field that ignores redstone and switches on the select input. */
    public static final FizzlerSettings DEFAULT = new FizzlerSettings(8, true, 0, false, true, InputMode.DUAL);

    /**
     * Unlike DEFAULT, this gives a non-lethal field that never switches and reads the shared
     * input.
     */
    public FizzlerSettings(int length, boolean enabled, int redstone) {
        this(length, enabled, redstone, false, false, InputMode.SHARED);
    }

    /**
     * Rejects a length outside 1 to MAX_LENGTH, a redstone mode outside 0 to 2, or a null input
     * mode.
     */
    public FizzlerSettings {
        if (length < 1 || length > MAX_LENGTH || redstone < 0 || redstone > 2
                || inputMode == null)
            throw new IllegalArgumentException("Invalid field settings");
    }

    /** Whether the field is live, given whether it is receiving redstone power. */
    public boolean active(boolean powered) {
        // Mode 2 with no power gives (false == false), so the field is active; a disabled field is
        // never active.
        return enabled && (redstone == 0 || (redstone == 1) == powered);
    }

    public boolean active(FizzlerSignals signals) {
        // DUAL reads the enable input; SHARED reads the single shared input for both roles.
        return active(inputMode == InputMode.DUAL ? signals.enable() : signals.shared());
    }

    public boolean lethal(FizzlerSignals signals) {
        // The signal flips lethality rather than setting it: a lethal field with select on is not
        // lethal.
        return lethal ^ (switchWithSignal && (inputMode == InputMode.DUAL
                ? signals.select() : signals.shared()));
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Length", length);
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Redstone", redstone);
        tag.putBoolean("Lethal", lethal);
        tag.putBoolean("SwitchWithSignal", switchWithSignal);
        tag.putInt("InputMode", inputMode.ordinal());
        return tag;
    }

    public static FizzlerSettings read(CompoundTag tag) {
        // A tag without "Lethal" loads as non-lethal.
        return read(tag, false);
    }

    public static FizzlerSettings read(CompoundTag tag, boolean legacyLethal) {
        // A tag without "Length" is treated as older data and gets DEFAULT length, switching and
        // DUAL input. Length and redstone are clamped so bad saved values never reach the throwing
        // constructor. A missing "Enabled" means enabled.
        return new FizzlerSettings(tag.contains("Length")
                ? Math.max(1, Math.min(MAX_LENGTH, tag.getIntOr("Length", 0))) : DEFAULT.length(),
                !tag.contains("Enabled") || tag.getBooleanOr("Enabled", false),
                Math.max(0, Math.min(2, tag.getIntOr("Redstone", 0))),
                tag.contains("Lethal") ? tag.getBooleanOr("Lethal", false) : legacyLethal,
                tag.contains("Length") ? tag.getBooleanOr("SwitchWithSignal", false) : true,
                tag.contains("Length") ? tag.getIntOr("InputMode", 0) == 1
                        ? InputMode.DUAL : InputMode.SHARED : InputMode.DUAL);
    }
}
