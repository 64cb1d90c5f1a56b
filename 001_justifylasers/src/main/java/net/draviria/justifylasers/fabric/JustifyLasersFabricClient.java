/*
 * Fabric client entry point that passes client-side setup to JustifyLasersClient.initialize().
 */
package net.draviria.justifylasers.fabric;

import net.draviria.justifylasers.client.JustifyLasersClient;
import net.fabricmc.api.ClientModInitializer;

public final class JustifyLasersFabricClient implements ClientModInitializer {
    @Override public void onInitializeClient() {
        JustifyLasersClient.initialize();
    }
}
