/*
 * Keeps GPU-resident skin weight buffers for meshes and streams per-frame bone palettes that
 * shaders read as RGBA32 float texels. snapshot() uploads a mesh's vertex weights once, within a
 * byte budget, evicting buffers not used this frame. It then copies the pose's bone palettes into
 * a PoseData. PoseData.prepare() writes those palettes to shared float storage and returns the
 * texel offset that GpuModelMaterial puts in its uniform block. beginFrame must run once per frame
 * to advance the frame counter that eviction uses and to recycle both dynamic storages.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.lwjgl.system.MemoryUtil;

public final class GpuSkinning {

    public record Data(List<String> bones, float[] vertices) {}
    /**
     * Meshes are shared by material and primitive mode, so the weight data is built only once per
     * pair.
     */
    private record Key(Object material, boolean triangles) {}

    public static final class Mesh {
        /**
         * buffer is null until first uploaded or after eviction; usedFrame marks the last frame
         * the mesh was snapshotted.
         */
        private final Data data; private GpuBuffer buffer; private long usedFrame;
        private Mesh(Data data) { this.data = data; }
    }

    public record PoseData(GpuBuffer weights, float[] matrices) {
        /**
         * The byte offset is divided by 16, the size of one RGBA32 float texel, so a palette at
         * byte 3584 starts at texel 224. toIntExact throws rather than wrapping on overflow.
         */
        PreparedSkin prepare() {
            if (palettes == null) palettes = new GpuFloatStorage("Justify bone palettes");
            GpuBufferSlice palette = palettes.write(matrices);
            return new PreparedSkin(weights, palette.buffer(), Math.toIntExact(palette.offset() / 16));
        }
    }

    record PreparedSkin(GpuBuffer weights, GpuBuffer palette, int texelOffset) {
        void bind(RenderPass pass) {
            // draws counts bindings, not distinct meshes.
            pass.setUniform("jl_SkinWeights", weights); pass.setUniform("jl_SkinBones", palette); draws++;
        }
    }

    private static final Map<Key, Mesh> MESHES = new LinkedHashMap<>(16, 0.75F, true);
    private static GpuFloatStorage palettes;
    private static long resident, frame;
    public static boolean enabled = true;
    public static long draws;
    /**
     * The default is 64 MiB, and snapshot never uses a limit below 1 MiB.
     */
    static LongSupplier weightBudget = () -> 64L << 20;

    static Mesh mesh(Object material, boolean triangles, Supplier<Data> create) {
        // create is called only on a miss; a hit still refreshes the access order that eviction
        // walks.
        return MESHES.computeIfAbsent(new Key(material, triangles), unused -> new Mesh(create.get()));
    }

    static PoseData snapshot(Mesh mesh, ItemMeshRig.Pose pose) {
        // A null result means no skinning for this draw: skinning is disabled, there is no pose,
        // or the bone count is 0 or over 256.
        if (!enabled || pose == null || mesh.data.bones.isEmpty() || mesh.data.bones.size() > 256) return null;
        mesh.usedFrame = frame;
        if (mesh.buffer == null) {
            // Four bytes per float; a single mesh bigger than the whole limit is refused outright
            // instead of evicting everything.
            long bytes = mesh.data.vertices.length * 4L; long limit = Math.max(1048576L, weightBudget.getAsLong());
            if (bytes > limit) return null;
            // Walks least recently accessed meshes first and frees only buffers not used this
            // frame, stopping once the new upload fits.
            for (Mesh entry : MESHES.values()) if (resident + bytes > limit && entry.usedFrame != frame && entry.buffer != null) { resident -= entry.buffer.size(); entry.buffer.close(); entry.buffer = null; }
            if (resident + bytes > limit) return null;
            ByteBuffer data = MemoryUtil.memAlloc((int) bytes);
            try { data.order(ByteOrder.nativeOrder()).asFloatBuffer().put(mesh.data.vertices);
                mesh.buffer = RenderSystem.getDevice().createBuffer(() -> "Justify skin weights", 256, data); resident += bytes;
            } finally { MemoryUtil.memFree(data); }
        }
        // Each bone takes 28 floats, filled in the order of the mesh's bone list.
        float[] values = new float[mesh.data.bones.size() * 28]; FloatBuffer target = FloatBuffer.wrap(values);
        for (String bone : mesh.data.bones) pose.palette(bone, target);
        return new PoseData(mesh.buffer, values);
    }

    /**
     * Bumping frame makes buffers used last frame eligible for eviction again.
     */
    public static void beginFrame() { frame++; if (palettes != null) palettes.endFrame(); GpuModelMaterial.endFrame(); }
    /**
     * Resets resident to zero because every buffer it counted has just been closed; it also clears
     * the material cache.
     */
    public static void clear() {
        for (Mesh mesh : MESHES.values()) if (mesh.buffer != null) mesh.buffer.close();
        MESHES.clear(); resident = 0L; if (palettes != null) { palettes.close(); palettes = null; }
        GpuModelMaterial.clear();
    }
    static long residentBytes() { return resident + (palettes == null ? 0L : palettes.residentBytes()); }

    private GpuSkinning() {}
}
