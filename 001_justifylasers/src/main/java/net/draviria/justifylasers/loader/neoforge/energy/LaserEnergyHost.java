/*
 * Exposes a LaserEnergyBuffer and whether it accepts energy; export defaults to off.
 */
package net.draviria.justifylasers.loader.neoforge.energy;

public interface LaserEnergyHost {

    LaserEnergyBuffer energy();

    boolean acceptsEnergy();

    default boolean exportsEnergy() {
        return false;
    }
}
