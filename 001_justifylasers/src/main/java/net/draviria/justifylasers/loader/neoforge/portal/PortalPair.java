/*
 * Stores one portal channel: its owner, palette, the two frames with their opening times, and two
 * 24-bit colours. with returns a copy that replaces one side, and linked reports whether both
 * frames are present.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import java.util.Objects;
import java.util.UUID;

/**
    A portal channel with its two frames; either frame may be null while it is not placed. */
public record PortalPair(UUID channel, UUID owner, PortalPalette palette, PortalFrame blue,
    PortalFrame orange, long blueOpened, long orangeOpened, int firstColor,
    int secondColor) {
  public PortalPair {
    Objects.requireNonNull(channel);
    Objects.requireNonNull(owner);
    Objects.requireNonNull(palette);
    if ((firstColor & ~0xFFFFFF) != 0 || (secondColor & ~0xFFFFFF) != 0) {
      throw new IllegalArgumentException("Invalid portal colors");
    }
  }

  public PortalPair(UUID channel, UUID owner, PortalPalette palette, PortalFrame blue,
      PortalFrame orange, long blueOpened, long orangeOpened) {
    // Colours default to the palette's first and second.
    this(channel, owner, palette, blue, orange, blueOpened, orangeOpened,
        palette.color(false), palette.color(true));
  }

  public PortalPair(UUID owner, PortalFrame blue, PortalFrame orange) {
    // The owner doubles as the channel id; -1 is also the opening time that with(second, frame)
    // stores.
    this(owner, owner, PortalPalette.CLASSIC, blue, orange, -1L, -1L);
  }

  public boolean linked() {
    return blue != null && orange != null;
  }

  public int color(boolean second) {
    return second ? secondColor : firstColor;
  }

  public PortalPair with(boolean second, PortalFrame frame) {
    return with(second, frame, -1L);
  }

  /**
   * second true replaces orange and its time, false replaces blue and its time; identity and
   * colours are kept.
   */
  public PortalPair with(boolean second, PortalFrame frame, long opened) {
    return new PortalPair(channel, owner, palette, second ? blue : frame,
        second ? frame : orange, second ? blueOpened : opened,
        second ? opened : orangeOpened, firstColor, secondColor);
  }
}
