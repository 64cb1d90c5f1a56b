/*
 * Holds a gun's two 24-bit portal colours, its mode and a portal size between 1 and 5, and saves
 * them to a tag.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.minecraft.nbt.CompoundTag;

/**
    Per-gun portal colours, mode and opening size. */
public record PortalGunSettings(int first, int second, PortalGunItem.Mode mode,
    double width, double height) {
  public PortalGunSettings {
    if ((first & ~0xFFFFFF) != 0 || (second & ~0xFFFFFF) != 0 || mode == null
        || !Double.isFinite(width) || !Double.isFinite(height) || width < 1.0 || width > 5.0
        || height < 1.0 || height > 5.0) {
      throw new IllegalArgumentException("Invalid portal gun settings");
    }
  }

  /**
   * true picks the second colour.
   */
  public int color(boolean side) {
    return side ? second : first;
  }

  public CompoundTag write() {
    CompoundTag n = new CompoundTag();
    n.putInt("First", first);
    n.putInt("Second", second);
    n.putInt("Mode", mode.ordinal());
    n.putDouble("Width", width);
    n.putDouble("Height", height);
    return n;
  }

  /**
   * An empty tag yields the palette colours, the given mode and a 1 by 2 size. A stored mode
   * ordinal out of range, or any value the constructor rejects, such as a missing Width read as
   * 0.0, falls back to that same default.
   */
  public static PortalGunSettings read(CompoundTag n, PortalPalette palette,
      PortalGunItem.Mode mode) {
    PortalGunSettings fallback = new PortalGunSettings(palette.color(false), palette.color(true),
        mode, 1.0, 2.0);
    if (n.isEmpty()) {
      return fallback;
    }
    try {
      return new PortalGunSettings(n.getIntOr("First", 0), n.getIntOr("Second", 0),
          PortalGunItem.Mode.values()[n.getIntOr("Mode", 0)], n.getDoubleOr("Width", 0.0),
          n.getDoubleOr("Height", 0.0));
    } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
      return fallback;
    }
  }
}
