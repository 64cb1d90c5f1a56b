/*
 * Immutable funnel configuration that validates on construction and turns redstone signals into
 * on/off and direction decisions. It is stored to NBT with write and restored with read. The
 * six-argument constructor defaults to SHARED input, while DEFAULT uses DUAL. read clamps stored
 * values into range so the throwing constructor accepts them.
 */
package net.draviria.justifylasers.funnel;

import net.minecraft.nbt.CompoundTag;

public record FunnelSettings(int length, int speed, boolean enabled, int redstone, boolean reversed,
        boolean reverseWithSignal, FunnelSettings.InputMode inputMode) {
    public enum InputMode { SHARED, DUAL }

    public static final int MAX_LENGTH = 1024;
    public static final int MAX_SPEED = 60;
    public static final FunnelSettings DEFAULT = new FunnelSettings(32, 3, true, 0, false, true, InputMode.DUAL);

    public FunnelSettings(int length, int speed, boolean enabled, int redstone, boolean reversed,
            boolean reverseWithSignal) {
        this(length, speed, enabled, redstone, reversed, reverseWithSignal, InputMode.SHARED);
    }

    /**
     * Out-of-range values throw rather than being clamped; only read clamps before constructing.
     */
    public FunnelSettings {
        if (length < 1 || length > MAX_LENGTH || speed < 1 || speed > MAX_SPEED || redstone < 0 || redstone > 2
                || inputMode == null) {
            throw new IllegalArgumentException("Invalid excursion funnel settings");
        }
    }

    /**
     * redstone 0 ignores power, 1 needs power, 2 needs no power; e.g. mode 2 unpowered gives
     * (false == false), active.
     */
    public boolean active(boolean powered) {
        return enabled && (redstone == 0 || ((redstone == 1) == powered));
    }

    /**
     * XOR with the signal: reversed true, reverseWithSignal true and powered gives false, so the
     * signal flips the base direction.
     */
    public boolean reverse(boolean powered) { return reversed ^ (reverseWithSignal && powered); }
    /**
     * DUAL reads separate enable and reverse inputs; SHARED feeds the one shared input to both
     * decisions.
     */
    public boolean active(FunnelSignals signals) {
        return active(inputMode == InputMode.DUAL ? signals.enable() : signals.shared());
    }
    public boolean reverse(FunnelSignals signals) {
        return reverse(inputMode == InputMode.DUAL ? signals.reverse() : signals.shared());
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Length", length);
        tag.putInt("Speed", speed);
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Redstone", redstone);
        tag.putBoolean("Reversed", reversed);
        tag.putBoolean("ReverseWithSignal", reverseWithSignal);
        // Stored as an ordinal, so reordering InputMode changes the meaning of saved tags.
        tag.putInt("InputMode", inputMode.ordinal());
        return tag;
    }

    public static FunnelSettings read(CompoundTag tag) {
        // A tag without Length yields DEFAULT as a whole, ignoring its other keys.
        if (!tag.contains("Length")) return DEFAULT;
        // An absent InputMode reads as ordinal 0, SHARED, not DEFAULT's DUAL.
        int mode = tag.contains("InputMode") ? tag.getIntOr("InputMode", 0) : 0;
        // Missing keys fall back to 0 or false, then clamping lifts length and speed to 1.
        return new FunnelSettings(Math.max(1, Math.min(MAX_LENGTH, tag.getIntOr("Length", 0))),
                Math.max(1, Math.min(MAX_SPEED, tag.getIntOr("Speed", 0))), tag.getBooleanOr("Enabled", false),
                Math.max(0, Math.min(2, tag.getIntOr("Redstone", 0))), tag.getBooleanOr("Reversed", false),
                tag.getBooleanOr("ReverseWithSignal", false),
                InputMode.values()[Math.max(0, Math.min(InputMode.values().length - 1, mode))]);
    }
}
