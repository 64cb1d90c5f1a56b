/*
 * Keeps a renderer's section manager in step with the chunk tracker's ready chunks, through
 * reflection. Each update compares the ready set with the caller-owned known set, removes chunks
 * that have gone, adds new ones and updates known to match. It returns the manager, which the
 * caller passes back as previousManager on the next call.
 */
package net.draviria.justifylasers.loader.neoforge.client.compat;

import it.unimi.dsi.fastutil.longs.LongCollection;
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
            // The handles are resolved from the first renderer's class and reused on every later
            // call.
            if (managerField == null) {
                managerField = renderer.getClass().getDeclaredField("renderSectionManager");
                managerField.setAccessible(true);
                tracker = Class.forName("net.caffeinemc.mods.sodium.client.render.chunk.map.ChunkTrackerHolder")
                        .getMethod("get", ClientLevel.class);
                readyChunks = tracker.getReturnType().getMethod("getReadyChunks");
                var manager = managerField.getType();
                beforeUpdates = manager.getMethod("beforeSectionUpdates");
                added = manager.getMethod("onChunkAdded", int.class, int.class);
                removed = manager.getMethod("onChunkRemoved", int.class, int.class);
            }
            var manager = managerField.get(renderer);
            // When the manager object changes, clearing known makes every ready chunk count as
            // new, so all of them are added to the new manager.
            if (manager != previousManager) known.clear();
            // beforeSectionUpdates always runs before any add or remove call.
            beforeUpdates.invoke(manager);

            var chunks = (LongCollection) readyChunks.invoke(tracker.invoke(null, Minecraft.getInstance().level));
            // Copying into a hash set makes the contains checks below constant time.
            var current = new LongOpenHashSet(chunks);
            var removedChunks = known.iterator();
            while (removedChunks.hasNext()) {
                var packed = removedChunks.nextLong();
                if (!current.contains(packed)) {
                    var position = ChunkPos.unpack(packed);
                    removed.invoke(manager, position.x(), position.z());
                    // Removing through the iterator keeps known consistent during the loop. For
                    // example, with known {A,B} and ready {B,C}, A is removed here and C is added
                    // below, leaving {B,C}.
                    removedChunks.remove();
                }
            }
            for (var packed : current) {
                // add returns true only for positions not already known, so a chunk is added only
                // once while it stays ready.
                if (known.add(packed)) {
                    var position = ChunkPos.unpack(packed);
                    added.invoke(manager, position.x(), position.z());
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
