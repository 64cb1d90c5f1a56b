/*
 * Records model draws into immutable Snapshots of commands that can be replayed later against any
 * pose and submit collector. A caller runs its drawing through capture, which makes a fresh
 * BufferSource the thread's ACTIVE capture for the duration. Vertices written through getBuffer
 * pile up per render type in Vertices arrays, and cached lets prepared GPU meshes join the same
 * capture as commands. finish turns each non-empty vertex buffer into one or more commands, placed
 * after any commands already added, and then empties the source. capture restores whichever source
 * was active before, so captures can nest.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.CustomFeatureRenderer;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.ModelBakery;

import org.joml.Vector3f;

/** Vertex sink for model geometry, captured into replayable snapshots. */
@FunctionalInterface
public interface ModelDrawSource {

    VertexConsumer getBuffer(RenderType material);

    @FunctionalInterface
    interface Command {

        /**
         * Replays one recorded draw into the collector, placed relative to the given pose.
         */
        void submit(PoseStack pose, SubmitNodeCollector collector);
    }

    record Snapshot(List<Command> commands) {

        public static final Snapshot EMPTY = new Snapshot(List.of());

        public Snapshot {
            // The copy is what keeps a snapshot intact, because finish passes its own mutable list
            // here and clears it straight afterwards.
            commands = List.copyOf(commands);
        }

        public void submit(PoseStack pose, SubmitNodeCollector collector) {
            // Commands replay in the order they were recorded, so mesh draws added through cached
            // come before buffered geometry from the same capture.
            for (Command command : commands)
                command.submit(pose, collector);
        }
    }

    /**
     * Captures vertices per render type and turns them into replayable commands, optionally with a crumbling
     * overlay.
     */
    final class BufferSource implements ModelDrawSource {

        /**
         * Null means no crumbling overlay; only a capture given an overlay sets it, and then
         * cached refuses prepared meshes.
         */
        private final ModelFeatureRenderer.CrumblingOverlay breaking;

        public BufferSource() {
            this(null);
        }

        private BufferSource(ModelFeatureRenderer.CrumblingOverlay breaking) {
            // Keep a copy of the camera pose so later changes by the caller don't affect the decal.
            this.breaking = breaking == null ? null
                    : new ModelFeatureRenderer.CrumblingOverlay(breaking.progress(), breaking.cameraPose().copy());
        }

        /**
         * Insertion order makes finish emit render types in the order they were first requested.
         */
        private final Map<RenderType, Vertices> buffers = new LinkedHashMap<>();
        private final Map<RenderType, GpuFeatureRenderer.Bindings> effects = new IdentityHashMap<>();
        private final List<Command> commands = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType material) {
            // Repeated requests for one material return the same Vertices, so its effect bindings
            // are looked up only once per finish cycle.
            return buffers.computeIfAbsent(material, unused -> {
                // Remember effect bindings for materials that have them.
                var effect = EffectProgram.geometryBindings(material);
                if (effect != null)
                    effects.put(material, effect);
                return new Vertices();
            });
        }

        public void add(Command command) {
            commands.add(command);
        }

        public Snapshot finish() {
            for (Map.Entry<RenderType, Vertices> entry : buffers.entrySet()) {
                int[] vertices = entry.getValue().freeze();
                // Empty buffers produce no command and no crumbling decal.
                if (vertices.length == 0)
                    continue;
                var material = entry.getKey();
                var effect = effects.get(material);
                // Materials with effect bindings or blending take the GpuFeatureRenderer path
                // instead.
                if (effect == null && !material.hasBlending()) {
                    // Opaque materials without effects go through custom geometry; when staging swaps the material,
                    // the triangles are expanded to quads once here.
                    RenderType staged = MaterialVariants.staged(material);
                    // trianglesAsQuads throws unless the vertex count is a multiple of three; for
                    // example, 6 vertices (78 ints) become 8 vertices (104 ints).
                    int[] submitted = staged == material ? vertices
                            : Vertices.trianglesAsQuads(vertices);
                    commands.add((pose, collector) -> collector.submitCustomGeometry(pose, staged,
                            (transform, out) -> Vertices.replay(submitted, transform, out)));
                } else {
                    GpuFeatureRenderer.Bindings bindings = effect != null ? effect : transform -> pass -> {};
                    // The vertices are replayed with an identity pose, so positions and normals
                    // leave exactly as captured and placement rests on the pose given to
                    // submitGeometry.
                    commands.add((pose, collector) -> GpuFeatureRenderer.submitGeometry(collector, pose,
                            transform -> Vertices.replay(vertices, new PoseStack().last(), transform),
                            material, bindings));
                }
                if (breaking != null && material.affectsCrumbling()) {
                    // The crumbling decal is drawn on quads, so triangle geometry is expanded first.
                    int[] surface = material.primitiveTopology() == PrimitiveTopology.TRIANGLES
                            ? Vertices.trianglesAsQuads(vertices) : vertices;
                    // The decal type is picked by using the overlay's progress as an index into
                    // DESTROY_TYPES.
                    RenderType decal = ModelBakery.DESTROY_TYPES.get(breaking.progress());
                    commands.add((pose, collector) -> {
                        // A storage collector takes breaking overlays in its first order.
                        OrderedSubmitNodeCollector ordered = collector instanceof SubmitNodeStorage nodes
                                ? nodes.order(0) : collector;
                        ((SubmitNodeCollection) ordered).breakingOverlay.submit(new CustomFeatureRenderer.Submit(
                                pose.last().copy(), decal, (transform, out) -> Vertices.replay(surface, transform,
                                new SheetedDecalTextureGenerator(out, breaking.cameraPose(), 1.0F))));
                    });
                }
            }
            var snapshot = new Snapshot(commands);
            // The overlay is kept but all recorded state is reset, so the same source can record a
            // fresh batch.
            buffers.clear();
            effects.clear();
            commands.clear();
            return snapshot;
        }

        /**
         * Finishes and draws the batch at once with an identity pose, through a storage that
         * exists only for this call.
         */
        public void endBatch() {
            var nodes = new net.minecraft.client.renderer.SubmitNodeStorage();
            finish().submit(new PoseStack(), nodes);
            net.minecraft.client.Minecraft.getInstance().gameRenderer.featureRenderDispatcher().renderAllFeatures(nodes);
        }
    }

    /** One render type's captured vertices, right-sized at {@link #freeze()}. */
    final class Vertices implements VertexConsumer {

        /**
         * Ints per vertex: 0-2 position, 3 packed colour, 4-5 texture UV, 6 packed overlay, 7
         * packed light, 8-10 normal, 12 line width, all floats stored as raw bits.
         */
        private static final int STRIDE = 13;

        /**
         * Room for 64 vertices at first; slots past size stay zero, so attributes never set replay
         * as zero.
         */
        private int[] data = new int[STRIDE * 64];
        private int size;

        /**
         * Writes into the most recent vertex; called before any addVertex, the index is negative
         * and the array access throws.
         */
        private void put(int offset, float value) {
            data[size - STRIDE + offset] = Float.floatToRawIntBits(value);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Capacity doubles when full: the 65th vertex grows 832 ints to 1664.
            if (size + STRIDE > data.length)
                data = java.util.Arrays.copyOf(data, data.length * 2);
            size += STRIDE;
            put(0, x);
            put(1, y);
            put(2, z);
            // Every vertex starts opaque white (-1) with line width 1.0 until the caller overrides
            // them.
            setColor(-1);
            put(12, 1.0F);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs ARGB without masking, so components must stay in 0-255: red 255, green 128,
            // blue 0, alpha 255 give 0xFFFF8000.
            return setColor(alpha << 24 | red << 16 | green << 8 | blue);
        }

        @Override
        public VertexConsumer setColor(int color) {
            data[size - STRIDE + 3] = color;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            put(4, u);
            put(5, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Stored in the single packed int that replay passes to setOverlay.
            data[size - STRIDE + 6] = u & 0xFFFF | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Same packing, replayed through setLight.
            data[size - STRIDE + 7] = u & 0xFFFF | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            put(8, x);
            put(9, y);
            put(10, z);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            put(12, width);
            return this;
        }

        private int[] freeze() {
            // Trims the array to the written vertices, leaving out the unused capacity.
            return java.util.Arrays.copyOf(data, size);
        }

        /** Expands each triangle to a quad by repeating its last vertex. */
        private static int[] trianglesAsQuads(int[] vertices) {
            // Rejects any buffer whose vertex count is not a multiple of three.
            if (vertices.length % (STRIDE * 3) != 0)
                throw new IllegalArgumentException("Incomplete triangle submission");
            int[] result = new int[vertices.length / 3 * 4];
            for (int source = 0, target = 0; source < vertices.length;) {
                System.arraycopy(vertices, source, result, target, STRIDE * 3);
                // The third vertex is written again as the fourth, giving a degenerate quad that
                // covers the same triangle.
                System.arraycopy(vertices, source + STRIDE * 2, result, target + STRIDE * 3, STRIDE);
                source += STRIDE * 3;
                target += STRIDE * 4;
            }
            return result;
        }

        private static float floatAt(int[] data, int index) {
            return Float.intBitsToFloat(data[index]);
        }

        private static void replay(int[] data, PoseStack.Pose pose, VertexConsumer out) {
            var normal = new Vector3f();
            for (int i = 0; i < data.length; i += STRIDE) {
                // The captured normal is transformed by the pose's normal matrix.
                pose.transformNormal(floatAt(data, i + 8), floatAt(data, i + 9), floatAt(data, i + 10), normal);
                // The position goes through the pose matrix and the normal through its normal
                // matrix, so one captured buffer can be placed anywhere.
                out.addVertex(pose.pose(), floatAt(data, i), floatAt(data, i + 1), floatAt(data, i + 2))
                        .setColor(data[i + 3])
                        .setUv(floatAt(data, i + 4), floatAt(data, i + 5))
                        .setOverlay(data[i + 6])
                        .setLight(data[i + 7])
                        .setNormal(normal.x(), normal.y(), normal.z())
                        .setLineWidth(floatAt(data, i + 12));
            }
        }
    }

    /** Whether prepared meshes may be recorded into the active capture: there is one and it has no breaking overlay. */
    static boolean residentAllowed() {
        // Uses the same test as cached, so callers can check before preparing a mesh.
        BufferSource source = ACTIVE.get();
        return source != null && source.breaking == null;
    }

    // --- Retained-art capture -----------------------------------------------------------------

    ThreadLocal<BufferSource> ACTIVE = new ThreadLocal<>();

    /**
     * Records a prepared mesh draw at the current pose into the active capture. Returns false when there is no
     * capture or it carries a breaking overlay.
     */
    static boolean cached(PoseStack pose, GpuMesh mesh, RenderType material,
                          GpuFeatureRenderer.Bindings uniforms) {
        BufferSource source = ACTIVE.get();
        if (source == null || source.breaking != null)
            return false;
        // Taken at record time, so later changes to the caller's pose do not move the recorded
        // mesh.
        var local = pose.last().copy();
        source.add((parent, collector) -> {
            // At replay the recorded local pose is composed onto the replay pose, and the finally
            // block restores that pose even if the submit throws.
            parent.pushPose();
            try {
                parent.mulPose(local.pose());
                GpuFeatureRenderer.submitPrepared(collector, parent, mesh, material, uniforms);
            } finally {
                parent.popPose();
            }
        });
        return true;
    }

    /**
     * Run {@code extract} against a capture scope, returning its geometry as a retained {@link Snapshot}.
     */
    static Snapshot capture(Consumer<BufferSource> extract) {
        return capture(extract, null);
    }

    static Snapshot capture(Consumer<BufferSource> extract,
                            ModelFeatureRenderer.CrumblingOverlay breaking) {
        var source = new BufferSource(breaking);
        // The outer capture is saved so nested captures each record only their own draws.
        var previous = ACTIVE.get();
        ACTIVE.set(source);
        try {
            extract.accept(source);
            return source.finish();
        } finally {
            // With no outer capture the entry is removed rather than left set.
            if (previous == null)
                ACTIVE.remove();
            else
                ACTIVE.set(previous);
        }
    }
}
