package net.draviria.justifylasers.client.render;

public final class GuiColors {

    /** Interpret a zero alpha byte as opaque so ordinary 0xRRGGBB palette entries render visibly. */
    public static int text(int color) {
        // 0x00FF0000 becomes 0xFFFF0000. Any non-zero alpha, even 0x01, is kept.
        return (color >>> 24) == 0 ? (color | 0xFF000000) : color;
    }

    private GuiColors() {}
}
