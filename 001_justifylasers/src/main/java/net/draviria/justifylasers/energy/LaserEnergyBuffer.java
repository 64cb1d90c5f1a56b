package net.draviria.justifylasers.energy;

/**
 * The energy store a LaserEnergyHost exposes. Its contents and transfers belong to the Lasers
 * addon; the core only names the type.
 */
public final class LaserEnergyBuffer {
}
