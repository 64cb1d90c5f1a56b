/*
 * Pairs of 24-bit RGB colours for a channel's two portals; color(true) gives the second. TEMPORAL
 * repeats CLASSIC, and TIME uses one colour twice.
 */
package net.draviria.justifylasers.loader.neoforge.portal;

public enum PortalPalette {
  CLASSIC(0x087FFF, 0xFF8808), VIOLET(0xA348FF, 0xFFD32A),
  CYAN(0x16E7E0, 0xFF344D), GREEN(0x70ED36, 0xFF52C7),
  TEMPORAL(0x087FFF, 0xFF8808), TIME(0x65FF56, 0x65FF56);

  private final int first;
  private final int second;
  PortalPalette(int first, int second) {
    this.first = first;
    this.second = second;
  }

  public int color(boolean orange) {
    return orange ? second : first;
  }

}
