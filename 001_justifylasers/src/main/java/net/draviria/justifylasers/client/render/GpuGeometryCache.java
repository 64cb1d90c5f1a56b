package net.draviria.justifylasers.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Shared resident meshes, one per key, built on first request and kept until clear. Their
 * estimated sizes are capped by a budget: a mesh that does not fit is not built, and the caller
 * skips its GPU draw.
 */
public final class GpuGeometryCache {
    private static final long BUDGET = 64L << 20;
    private static final Map<Object, GpuMesh> MESHES = new HashMap<>();
    private static long resident;

    /**
     * Returns the key's mesh, uploading it on first request, or null when its estimated bytes
     * would take the cache past the budget.
     */
    static GpuMesh get(Object key, long estimatedBytes, Supplier<GpuMesh> upload) {
        GpuMesh mesh = MESHES.get(key);
        if (mesh != null) {
            return mesh;
        }
        if (resident + estimatedBytes > BUDGET) {
            return null;
        }
        mesh = upload.get();
        MESHES.put(key, mesh);
        resident += estimatedBytes;
        return mesh;
    }

    /** Releases every mesh; the next request builds it again. */
    public static void clear() {
        MESHES.values().forEach(GpuMesh::close);
        MESHES.clear();
        resident = 0;
    }

    private GpuGeometryCache() {
    }
}
