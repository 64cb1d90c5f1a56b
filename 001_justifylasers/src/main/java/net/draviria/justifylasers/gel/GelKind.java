/*
 * Lists four gel types, each with a string id and packed RGB colour; byId wraps any integer onto
 * one.
 */
package net.draviria.justifylasers.gel;

public enum GelKind {
 REPULSION("repulsion", 0x318FFF), PROPULSION("propulsion", 0xF58B20), CLEANSING("cleansing", 0xC6EEEF), CONVERSION("conversion", 0xF2F0E7);
 public final String id; public final int rgb;
 GelKind(String id, int rgb) { this.id = id; this.rgb = rgb; }
 public static GelKind byId(int id) { return values()[Math.floorMod(id, values().length)]; }
}
