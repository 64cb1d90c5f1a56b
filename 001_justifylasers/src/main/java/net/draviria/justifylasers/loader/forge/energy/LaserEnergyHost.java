/*
 * Contract for a block exposing a laser energy buffer; energy export defaults to off.
 */
package net.draviria.justifylasers.loader.forge.energy;

public interface LaserEnergyHost {
    LaserEnergyBuffer energy();

    boolean acceptsEnergy();

    default boolean exportsEnergy() {
        return false;
    }
}
