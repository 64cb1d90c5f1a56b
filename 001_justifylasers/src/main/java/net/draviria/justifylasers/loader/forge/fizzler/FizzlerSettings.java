/*
 * Immutable fizzler configuration that validates its fields, decides from redstone inputs whether
 * the field is on and whether it kills, and round-trips through NBT. The redstone field picks the
 * mode: 0 ignores the signal, 1 needs it high, and 2 needs it low.
 */
package net.draviria.justifylasers.loader.forge.fizzler;

import net.minecraft.nbt.CompoundTag;

public record FizzlerSettings(int length, boolean enabled, int redstone, boolean lethal,
        boolean switchWithSignal, InputMode inputMode) {
    public static final int MAX_LENGTH = 128;

    public enum InputMode { SHARED, DUAL }

    public static final FizzlerSettings DEFAULT =
            new FizzlerSettings(8, true, 0, false, true, InputMode.DUAL);

    public FizzlerSettings(int length, boolean enabled, int redstone) {
        this(length, enabled, redstone, false, false, InputMode.SHARED);
    }

    public FizzlerSettings {
        if (length < 1 || length > MAX_LENGTH || redstone < 0 || redstone > 2
                || inputMode == null) throw new IllegalArgumentException("Invalid field settings");
    }

    public boolean active(boolean signal) {
        return enabled && (redstone == 0 || (redstone == 1) == signal);
    }

    public boolean active(FizzlerSignals signals) {
        return active(inputMode == InputMode.DUAL ? signals.enable() : signals.shared());
    }

    public boolean lethal(FizzlerSignals signals) {
        // Lethality flips only when switchWithSignal is set and the chosen input is high. For
        // example, lethal false with a high select signal in DUAL mode returns true.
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
        return read(tag, false);
    }

    /**
     * Missing keys fall back: Length to 8, Enabled to true and Lethal to the given flag.
     * SwitchWithSignal and InputMode are read only when Length exists; otherwise they become true
     * and DUAL. Length and Redstone are clamped, so the constructor's validation never throws
     * here.
     */
    public static FizzlerSettings read(CompoundTag tag, boolean lethal) {
        return new FizzlerSettings(
                tag.contains("Length") ? Math.max(1, Math.min(
                        MAX_LENGTH, tag.getInt("Length"))) : DEFAULT.length(),
                !tag.contains("Enabled") || tag.getBoolean("Enabled"),
                Math.max(0, Math.min(2, tag.getInt("Redstone"))),
                tag.contains("Lethal") ? tag.getBoolean("Lethal") : lethal,
                tag.contains("Length") ? tag.getBoolean("SwitchWithSignal") : true,
                tag.contains("Length") ? (tag.getInt("InputMode") == 1
                        ? InputMode.DUAL : InputMode.SHARED) : InputMode.DUAL);
    }
}
