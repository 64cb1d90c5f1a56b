/*
 * Named pairs of 24-bit RGB portal colors. TEMPORAL repeats CLASSIC's values, and TIME uses one
 * color for both portals.
 */
package net.draviria.justifylasers.portal;

public enum PortalPalette {
    CLASSIC(0x087fff, 0xff8808), VIOLET(0xa348ff, 0xffd32a),
    CYAN(0x16e7e0, 0xff344d), GREEN(0x70ed36, 0xff52c7), TEMPORAL(0x087fff, 0xff8808), TIME(0x65ff56, 0x65ff56);

    private final int first;
    private final int second;

    PortalPalette(int first, int second) {
        this.first = first;
        this.second = second;
    }

    /** False selects the first portal's color, true the second's. */
    public int color(boolean orange) {
        return orange ? second : first;
    }
}
