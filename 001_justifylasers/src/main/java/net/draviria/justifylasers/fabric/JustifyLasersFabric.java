/*
 * Fabric entry point that passes common setup to JustifyLasers.initialize().
 */
package net.draviria.justifylasers.fabric;

import net.draviria.justifylasers.JustifyLasers;
import net.fabricmc.api.ModInitializer;

public final class JustifyLasersFabric implements ModInitializer {
    @Override public void onInitialize() {
        JustifyLasers.initialize();
    }
}
