/*
 * Contract for objects that hold a laser energy buffer; by default they do not export energy.
 */
package net.draviria.justifylasers.energy;

public interface LaserEnergyHost {
    LaserEnergyBuffer energy();

    boolean acceptsEnergy();

    default boolean exportsEnergy() {
        return false;
    }
}
