/*
 * Manages GPU skinning data: per-mesh vertex weight buffers that are uploaded once and kept under
 * a byte budget, and per-draw bone palettes written into shared per-frame float storage. `mesh`
 * caches a Mesh by material and triangle flag. `snapshot` uploads weights on demand and gathers
 * bone matrices from a pose, `PoseData.prepare` writes those matrices, and `PreparedSkin.bind`
 * attaches both buffers to a render pass. `beginFrame` advances the frame counter that eviction
 * depends on, and `clear` releases all buffers.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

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
    private record Key(Object material, boolean triangles) {}

    public static final class Mesh {
        private final Data data;
        /**
         * The buffer is null until the first successful snapshot or after eviction, and usedFrame
         * protects the buffer from eviction during that frame.
         */
        private GpuBuffer buffer; private long usedFrame;
        private Mesh(Data data) { this.data = data; }
    }

    public record PoseData(GpuBuffer weights, float[] matrices) {
        PreparedSkin prepare() {
            if (palettes == null) palettes = new GpuFloatStorage("Justify bone palettes");
            GpuBufferSlice slice = palettes.write(matrices);
            // Each RGBA32 float texel is 16 bytes, so a byte offset of 448 becomes texel 28.
            // toIntExact throws if the result overflows an int.
            return new PreparedSkin(weights, slice.buffer(), Math.toIntExact(slice.offset() / 16));
        }
    }

    record PreparedSkin(GpuBuffer weights, GpuBuffer palette, int texelOffset) {
        void bind(RenderPass pass) {
            pass.setUniform("jl_SkinWeights", weights);
            pass.setUniform("jl_SkinBones", palette);
            // draws is a running count of binds and is never reset here.
            draws++;
        }
    }

    private static final Map<Key, Mesh> MESHES = new LinkedHashMap<>(16, 0.75F, true);
    private static GpuFloatStorage palettes;
    private static long resident;
    private static long frame;
    public static boolean enabled = true;
    public static long draws;
    static LongSupplier weightBudget = () -> 64 * 1024 * 1024L;

    static Mesh mesh(Object material, boolean triangles, Supplier<Data> create) {
        // The create supplier runs only the first time a key is requested.
        return MESHES.computeIfAbsent(new Key(material, triangles), ignored -> new Mesh(create.get()));
    }

    static PoseData snapshot(Mesh mesh, ItemMeshRig.Pose pose) {
        // Returns null, giving no skinning data, when skinning is disabled, there is no pose, or
        // the bone count is 0 or above 256.
        if (!enabled || pose == null || mesh.data.bones.isEmpty() || mesh.data.bones.size() > 256) return null;
        mesh.usedFrame = frame;
        if (mesh.buffer == null) {
            long bytes = mesh.data.vertices.length * 4L;
            // The limit is never below 1 MiB, whatever the budget supplier returns.
            long limit = Math.max(1024 * 1024L, weightBudget.getAsLong());
            if (bytes > limit) return null;
            // Evict weight buffers not used this frame until the new upload fits the budget.
            for (Mesh resident : MESHES.values()) if (GpuSkinning.resident + bytes > limit && resident.usedFrame != frame && resident.buffer != null) {
                GpuSkinning.resident -= resident.buffer.size(); resident.buffer.close(); resident.buffer = null;
            }
            // The buffer stays null, so a later snapshot tries the upload again.
            if (GpuSkinning.resident + bytes > limit) return null;
            // Native memory is freed in the finally block even if buffer creation throws.
            ByteBuffer upload = org.lwjgl.system.MemoryUtil.memAlloc((int)bytes);
            try {
                upload.order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer().put(mesh.data.vertices);
                mesh.buffer = RenderSystem.getDevice().createBuffer(() -> "Justify skin weights", 256, upload);
                GpuSkinning.resident += bytes;
            } finally { org.lwjgl.system.MemoryUtil.memFree(upload); }
        }
        // The array holds 28 floats per bone, for example 280 for 10 bones, and is filled in
        // bone-list order through one shared buffer position.
        float[] matrices = new float[mesh.data.bones.size() * 28];
        FloatBuffer target = FloatBuffer.wrap(matrices);
        for (String bone : mesh.data.bones) pose.palette(bone, target);
        return new PoseData(mesh.buffer, matrices);
    }

    /**
     * Incrementing the frame first makes meshes used only in earlier frames evictable.
     */
    public static void beginFrame() { frame++; if (palettes != null) palettes.endFrame(); GpuModelMaterial.endFrame(); }
    public static void clear() {
        for (Mesh mesh : MESHES.values()) if (mesh.buffer != null) mesh.buffer.close();
        MESHES.clear(); resident = 0; if (palettes != null) { palettes.close(); palettes = null; }
        GpuModelMaterial.clear();
    }
    /**
     * Unlike resident, this total includes the palette storage.
     */
    static long residentBytes() { return resident + (palettes == null ? 0 : palettes.residentBytes()); }
    private GpuSkinning() {}
}
