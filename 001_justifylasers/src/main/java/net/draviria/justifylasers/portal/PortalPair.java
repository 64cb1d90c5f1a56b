/*
 * An immutable record of one channel's two portal frames together with the owner, palette, opening
 * time of each side and both colors. Either frame may be null, since only the channel, owner and
 * palette are null-checked. Copies made with with() replace one side and keep everything else.
 */
package net.draviria.justifylasers.portal;

import java.util.Objects;
import java.util.UUID;

/** Two linked portals of one channel, with their owner, colors and opening times. */
public record PortalPair(UUID channel, UUID owner, PortalPalette palette, PortalFrame blue, PortalFrame orange,
                         long blueOpened, long orangeOpened, int firstColor, int secondColor) {
    public PortalPair {
        Objects.requireNonNull(channel);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(palette);
        // Both colors must be plain 24-bit RGB with no alpha byte.
        if ((firstColor & 0xff000000) != 0 || (secondColor & 0xff000000) != 0) {
            throw new IllegalArgumentException("Invalid portal colors");
        }
    }

    public PortalPair(UUID channel, UUID owner, PortalPalette palette, PortalFrame blue, PortalFrame orange,
                      long blueOpened, long orangeOpened) {
        // Takes both colors from the palette: false gives the first color and true the second.
        this(channel, owner, palette, blue, orange, blueOpened, orangeOpened, palette.color(false), palette.color(true));
    }

    public PortalPair(UUID owner, PortalFrame blue, PortalFrame orange) {
        // Uses the owner as the channel too, with the classic palette and both opening times set
        // to -1.
        this(owner, owner, PortalPalette.CLASSIC, blue, orange, -1L, -1L);
    }

    public boolean linked() {
        return blue != null && orange != null;
    }

    public int color(boolean orangeSide) {
        return orangeSide ? secondColor : firstColor;
    }

    public PortalPair with(boolean orangeSide, PortalFrame frame) {
        return with(orangeSide, frame, -1L);
    }

    /**
     * When orangeSide is true, this replaces the orange frame and its opening time; otherwise it
     * replaces the blue ones. Channel, owner, palette and both colors carry over unchanged.
     */
    public PortalPair with(boolean orangeSide, PortalFrame frame, long opened) {
        return new PortalPair(channel, owner, palette,
                orangeSide ? blue : frame,
                orangeSide ? frame : orange,
                orangeSide ? blueOpened : opened,
                orangeSide ? opened : orangeOpened,
                firstColor, secondColor);
    }
}
