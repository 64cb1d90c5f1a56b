/*
 * Enumerates the four gel kinds, each with a string id and a packed RGB value.
 */
package net.draviria.justifylasers.loader.forge.gel;

/** The four substances available from a gel dropper. */
public enum GelKind {
    REPULSION("repulsion", 0x318FFF), PROPULSION("propulsion", 0xF58B20),
    CLEANSING("cleansing", 0xC6EEEF), CONVERSION("conversion", 0xF2F0E7);
    public final String id; public final int rgb;
    GelKind(String id, int rgb) { this.id = id; this.rgb = rgb; }
    /**
     * Any int wraps into range. For example, -1 gives CONVERSION and 5 gives PROPULSION.
     */
    public static GelKind byId(int id) { return values()[Math.floorMod(id, values().length)]; }
}
