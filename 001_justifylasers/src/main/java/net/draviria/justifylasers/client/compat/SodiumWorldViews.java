/*
 * Brings a Sodium render section manager's chunk set in line with the chunks Sodium's tracker
 * reports ready for the current client world, using reflection. update reads the manager from the
 * renderer and runs its pre-update hook. It then calls onChunkRemoved for known keys no longer
 * ready and onChunkAdded for newly ready ones, updating known to match. The caller keeps known and
 * the returned manager and passes both back next time.
 */
package net.draviria.justifylasers.client.compat;

import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;

public final class SodiumWorldViews {
    private static Field managerField;
    private static Method tracker;
    private static Method readyChunks;
    private static Method beforeUpdates;
    private static Method added;
    private static Method removed;

    public static Object update(Object renderer, Object previousManager, LongOpenHashSet known) {
        try {
            // Reflection handles are resolved once, from the class of the first renderer passed
            // in, and reused on every later call.
            if (managerField == null) {
                managerField = renderer.getClass().getDeclaredField("renderSectionManager");
                managerField.setAccessible(true);
                tracker = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder")
                        .getMethod("get", ClientLevel.class);
                readyChunks = tracker.getReturnType().getMethod("getReadyChunks");
                Class<?> type = managerField.getType();
                beforeUpdates = type.getMethod("beforeSectionUpdates");
                added = type.getMethod("onChunkAdded", int.class, int.class);
                removed = type.getMethod("onChunkRemoved", int.class, int.class);
            }
            Object manager = managerField.get(renderer);
            // A different manager has been told about none of the chunks, so known is cleared; the
            // removal pass then finds nothing and every ready chunk is added.
            if (manager != previousManager) {
                known.clear();
            }
            beforeUpdates.invoke(manager);
            LongCollection ready = (LongCollection) readyChunks.invoke(tracker.invoke(null, Minecraft.getInstance().level));
            // Copying into a hash set gives constant-time contains checks during the removal pass.
            LongOpenHashSet current = new LongOpenHashSet(ready);
            // Stale keys are removed through the iterator, so known shrinks while it is being
            // walked without a second collection.
            for (LongIterator iterator = known.iterator(); iterator.hasNext(); ) {
                long key = iterator.nextLong();
                if (!current.contains(key)) {
                    ChunkPos pos = ChunkPos.unpack(key);
                    removed.invoke(manager, pos.x(), pos.z());
                    iterator.remove();
                }
            }
            for (long key : current) {
                // add returns false for keys already present, so each chunk is announced only
                // once. For example, known {A,B} and ready {B,C} removes A and adds C.
                if (known.add(key)) {
                    ChunkPos pos = ChunkPos.unpack(key);
                    added.invoke(manager, pos.x(), pos.z());
                }
            }
            return manager;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot update Sodium portal terrain", failure);
        }
    }

    private SodiumWorldViews() {
    }
}
