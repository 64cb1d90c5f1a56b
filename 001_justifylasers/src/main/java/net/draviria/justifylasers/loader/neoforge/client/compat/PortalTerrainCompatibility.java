/*
 * Connects portal chunk load and unload events, through reflection, to a chunk tracker holder
 * found under one of three class names. sharedTerrain or status triggers the lookup once, and the
 * first name whose class and both methods resolve is used. If none resolves, tracker stays null,
 * sharedTerrain reports false and status does nothing.
 */
package net.draviria.justifylasers.loader.neoforge.client.compat;

import java.lang.reflect.Method;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.minecraft.client.multiplayer.ClientLevel;

public final class PortalTerrainCompatibility {
    private static final String[] HOLDERS = {
            "me.jellysquid.mods.sodium.client.render.chunk.map.ChunkTrackerHolder",
            "net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder",
            "org.embeddedt.embeddium.impl.render.chunk.map.ChunkTrackerHolder"
    };

    private static Method tracker;
    private static Method added;
    private static Method removed;
    private static boolean initialized;

    private static void initialize() {
        if (initialized) return;
        // Set before the loop so that a failed lookup is not retried on later calls.
        initialized = true;
        for (String name : HOLDERS) {
            try {
                var holder = Class.forName(name);
                tracker = holder.getMethod("get", ClientLevel.class);
                added = tracker.getReturnType().getMethod("onChunkStatusAdded", int.class, int.class, int.class);
                removed = tracker.getReturnType().getMethod("onChunkStatusRemoved", int.class, int.class, int.class);
                return;
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException exception) {
                JustifyLasers.LOGGER.warn("Cannot connect portal chunks to the terrain readiness tracker", exception);
                // Clearing tracker lets the loop try the next name; the stale added or removed
                // handles are never used while tracker is null.
                tracker = null;
            }
        }
    }

    public static boolean sharedTerrain() {
        initialize();
        return tracker != null;
    }

    public static void loaded(ClientLevel world, int x, int z) {
        status(world, x, z, true);
    }

    public static void unloaded(ClientLevel world, int x, int z) {
        status(world, x, z, false);
    }

    private static void status(ClientLevel world, int x, int z, boolean load) {
        initialize();
        if (tracker == null) return;
        // get is static, so it is invoked with a null receiver. The third argument is 1 for a load
        // and 3 for an unload.
        try {
            (load ? added : removed).invoke(tracker.invoke(null, world), x, z, load ? 1 : 3);
        } catch (ReflectiveOperationException exception) {
            // Unlike the lookup, which only logs, a failure at call time is thrown as an unchecked
            // exception.
            throw new IllegalStateException("Cannot update portal terrain readiness", exception);
        }
    }

    private PortalTerrainCompatibility() {
    }
}
