/*
 * Reports chunk loads and unloads for portal views to a terrain readiness tracker, reached by
 * reflection through the first of three candidate holder classes found on the classpath.
 * initialize runs once, lazily from each entry point, and caches the holder's get method and the
 * tracker's add and remove methods. sharedTerrain tells whether a tracker was found; loaded and
 * unloaded do nothing when none was.
 */
package net.draviria.justifylasers.client.compat;

import java.lang.reflect.Method;

import net.draviria.justifylasers.JustifyLasers;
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
    /**
     * This is set before probing, so a failed lookup is never retried on later calls.
     */
    private static boolean initialized;

    private static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Candidates are tried in order. A missing class moves on to the next, while a class
        // lacking the expected methods logs a warning, clears tracker and also moves on.
        for (String holder : HOLDERS) {
            try {
                tracker = Class.forName(holder).getMethod("get", ClientLevel.class);
                added = tracker.getReturnType().getMethod("onChunkStatusAdded", int.class, int.class, int.class);
                removed = tracker.getReturnType().getMethod("onChunkStatusRemoved", int.class, int.class, int.class);
                return;
            } catch (ClassNotFoundException ignored) {
            } catch (ReflectiveOperationException exception) {
                JustifyLasers.LOGGER.warn("Cannot connect portal chunks to the terrain readiness tracker", exception);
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
        if (tracker == null) {
            return;
        }
        // Picks the add or remove method by load, fetches this world's tracker through the static
        // get, and passes the chunk coordinates with a status code that differs between load and
        // unload.
        try {
            (load ? added : removed).invoke(tracker.invoke(null, world), x, z, load ? 1 : 3);
        } catch (ReflectiveOperationException exception) {
            // Unlike lookup failures during initialization, failures here are rethrown unchecked
            // instead of logged.
            throw new IllegalStateException("Cannot update portal terrain readiness", exception);
        }
    }

    private PortalTerrainCompatibility() {
    }
}
