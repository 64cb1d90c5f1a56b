package net.draviria.justifylasers.laser;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * Beam colours. The ordinal is the index stored on cube items, so new colours go at the end.
 */
public enum LaserColor implements StringRepresentable {
    RED(0xFF2A1A), ORANGE(0xFF7A1A), YELLOW(0xFFE23A), GREEN(0x3CFF4E), CYAN(0x3AE8FF),
    BLUE(0x3A62FF), PURPLE(0xA64CFF), PINK(0xFF4FC6), WHITE(0xFFFFFF);

    private final int rgb;

    LaserColor(int rgb) {
        this.rgb = rgb;
    }

    public int rgb() {
        return rgb;
    }

    /** Out-of-range indices wrap, so a stale stored index still names a colour. */
    public static LaserColor byIndex(int index) {
        return values()[Math.floorMod(index, values().length)];
    }

    /** A colour by its name or index, or null when the text names none. */
    public static LaserColor parse(String text) {
        String value = text.trim().toLowerCase(Locale.ROOT);
        for (LaserColor color : values())
            if (color.getSerializedName().equals(value) || Integer.toString(color.ordinal()).equals(value)) return color;
        return null;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
