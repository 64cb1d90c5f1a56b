package net.draviria.justifylasers.loader.neoforge.client.render;

/** Colors are ARGB; a zero alpha byte is treated as fully opaque. */
public final class GuiColors {
    /**
     * 0x123456 becomes 0xFF123456, and any nonzero alpha is kept.
     */
    public static int text(int color) {
        return color >>> 24 == 0 ? color | 0xFF000000 : color;
    }

    private GuiColors() {}
}
