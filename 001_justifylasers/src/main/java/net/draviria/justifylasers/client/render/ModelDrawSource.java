/*
 * Records model drawing into replayable lists of submit commands. `capture` installs a
 * `BufferSource` as this thread's active source and runs the extraction callback. That callback
 * writes vertices per render type through `getBuffer`, or adds ready-made mesh draws through
 * `cached`. `finish` then turns each non-empty vertex buffer into a command and returns an
 * immutable `Snapshot`. Captures can nest, because each restores the source that was active before
 * it. Commands added directly always run before the buffer-derived ones, since `finish` appends
 * those after them.
 */
package net.draviria.justifylasers.client.render;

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

/**
 * Draw target that records model geometry into a snapshot of submit
 * commands, which can be replayed into any submit node collector.
 */
@FunctionalInterface
public interface ModelDrawSource {

    /**
     * A deferred draw; `pose` is the replay-time stack the command draws under, so one snapshot
     * can be placed anywhere.
     */
    @FunctionalInterface
    interface Command {
        void submit(PoseStack pose, SubmitNodeCollector collector);
    }

    /** Immutable list of recorded draw commands. */
    record Snapshot(List<Command> commands) {
        /**
         * Shared snapshot with no commands; submitting it draws nothing.
         */
        public static final Snapshot EMPTY = new Snapshot(List.of());

        public Snapshot {
            // The copy detaches the snapshot from the source's list, which `finish` clears right
            // after building it; without the copy the snapshot would be emptied.
            commands = List.copyOf(commands);
        }

        /**
         * Replays commands in recorded order, so draw order matches capture order.
         */
        public void submit(PoseStack pose, SubmitNodeCollector collector) {
            for (Command command : commands) {
                command.submit(pose, collector);
            }
        }
    }

    // Source of the capture currently running on this thread.
    ThreadLocal<BufferSource> ACTIVE = new ThreadLocal<>();

    /**
     * Returns the sink that collects vertices for one render type.
     */
    VertexConsumer getBuffer(RenderType material);

    /** Runs extraction and returns what it drew. */
    static Snapshot capture(Consumer<BufferSource> extract) {
        // Capture with no crumbling overlay, so `finish` adds no decal commands.
        return capture(extract, null);
    }

    static Snapshot capture(
        Consumer<BufferSource> extract,
        ModelFeatureRenderer.CrumblingOverlay breaking) {
        // The overlay rides into the source so finish can add a decal
        // command for every surface that can crumble.
        BufferSource source = new BufferSource(breaking);
        // Saving the outer source lets captures nest; calls to `cached` inside the callback reach
        // the innermost capture.
        BufferSource previous = ACTIVE.get();
        ACTIVE.set(source);
        try {
            extract.accept(source);
            return source.finish();
        } finally {
            // With no outer capture the thread-local entry is removed instead of left holding a
            // finished source.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /**
     * Whether a capture without a crumbling overlay is running on this
     * thread.
     */
    static boolean residentAllowed() {
        // True exactly when `cached` would record a draw instead of returning false.
        BufferSource source = ACTIVE.get();
        return source != null && source.breaking == null;
    }

    /**
     * Records a draw of an already-built mesh into the active capture.
     * Returns false when no capture is running or it carries a
     * crumbling overlay.
     */
    static boolean cached(PoseStack pose, GpuMesh mesh, RenderType material,
                          GpuFeatureRenderer.Bindings uniforms) {
        BufferSource source = ACTIVE.get();
        if (source == null || source.breaking != null) {
            return false;
        }
        // The pose is copied now because the caller's stack keeps changing; at replay it is
        // multiplied onto the replay pose.
        PoseStack.Pose local = pose.last().copy();
        source.add((parent, collector) -> {
            // Push and pop in `finally` keep the replay stack balanced even if the submit throws.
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
     * Collects vertices per material; finish turns them into a snapshot
     * and clears the source for reuse.
     */
    final class BufferSource implements ModelDrawSource {
        /**
         * Null means no crumbling decals are produced.
         */
        private final ModelFeatureRenderer.CrumblingOverlay breaking;

        public BufferSource() {
            this(null);
        }

        private BufferSource(ModelFeatureRenderer.CrumblingOverlay breaking) {
            // Own the pose so later changes to the caller's overlay
            // don't leak into the snapshot.
            this.breaking = breaking == null ? null
                    : new ModelFeatureRenderer.CrumblingOverlay(
                        breaking.progress(), breaking.cameraPose().copy());
        }

        /**
         * Insertion order makes `finish` emit commands in the order render types were first
         * requested.
         */
        private final Map<RenderType, Vertices> buffers = new LinkedHashMap<>();
        // Materials drawn through an effect program, with their bindings.
        private final Map<RenderType, GpuFeatureRenderer.Bindings> effects = new IdentityHashMap<>();
        private final List<Command> commands = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType material) {
            // Effect bindings are looked up once per render type per cycle, when its buffer is
            // first created.
            return buffers.computeIfAbsent(material, type -> {
                GpuFeatureRenderer.Bindings bindings = EffectProgram.geometryBindings(type);
                if (bindings != null) {
                    effects.put(type, bindings);
                }
                return new Vertices();
            });
        }

        public void add(Command command) {
            commands.add(command);
        }

        public Snapshot finish() {
            for (Map.Entry<RenderType, Vertices> entry : buffers.entrySet()) {
                // Each command keeps its own trimmed copy, so the source can be reused after
                // `finish`.
                int[] vertices = entry.getValue().freeze();
                if (vertices.length == 0) {
                    continue;
                }
                RenderType material = entry.getKey();
                GpuFeatureRenderer.Bindings effect = effects.get(material);
                // Effect and blended materials go through `submitGeometry`. Vertices are replayed
                // with an identity pose there, and `pose` places them instead. Without an effect,
                // the fallback binding sets nothing.
                if (effect != null || material.hasBlending()) {
                    commands.add((pose, collector) -> GpuFeatureRenderer.submitGeometry(
                        collector, pose,
                        out -> Vertices.replay(vertices, new PoseStack().last(), out),
                        material, effect != null ? effect : t -> p -> {}));
                } else {
                    // A staged variant takes the vertices as recorded;
                    // otherwise triangles are widened to quads.
                    RenderType staged = MaterialVariants.staged(material);
                    // When `staged` returns the material itself, vertices go as recorded; a
                    // different variant gets `trianglesAsQuads`, which throws unless the vertex
                    // count is a multiple of three.
                    boolean decoded = staged == material;
                    int[] submitted = decoded ? vertices
                        : Vertices.trianglesAsQuads(vertices);
                    commands.add((pose, collector) -> collector.submitCustomGeometry(
                        pose, staged,
                        (transform, out) ->
                            Vertices.replay(submitted, transform, out)));
                }
                if (breaking != null && material.affectsCrumbling()) {
                    // Triangle topology is widened for the decal, e.g. 6 vertices become 8; other
                    // topologies pass unchanged.
                    int[] surface = material.primitiveTopology() == PrimitiveTopology.TRIANGLES
                        ? Vertices.trianglesAsQuads(vertices) : vertices;
                    // The decal render type is chosen by indexing `DESTROY_TYPES` with the
                    // overlay's progress.
                    RenderType decal = ModelBakery.DESTROY_TYPES.get(breaking.progress());
                    commands.add((pose, collector) -> {
                        // Storage is routed to order 0; any other collector is used directly.
                        OrderedSubmitNodeCollector ordered = collector instanceof SubmitNodeStorage storage
                            ? storage.order(0) : collector;
                        SubmitNodeCollection collection = (SubmitNodeCollection) ordered;
                        // The pose is copied at replay time because the stack may change after
                        // submission.
                        collection.breakingOverlay.submit(new CustomFeatureRenderer.Submit(pose.last().copy(), decal,
                            (transform, out) -> Vertices.replay(surface, transform,
                                new SheetedDecalTextureGenerator(out, breaking.cameraPose(), 1.0f))));
                    });
                }
            }
            // The snapshot copies `commands` before the clears below, which leave the source empty
            // and ready for the next capture.
            Snapshot result = new Snapshot(commands);
            buffers.clear();
            effects.clear();
            commands.clear();
            return result;
        }

        /**
         * Draws immediately: the finished commands go into fresh storage with an identity pose and
         * are rendered at once.
         */
        public void endBatch() {
            SubmitNodeStorage nodes = new SubmitNodeStorage();
            finish().submit(new PoseStack(), nodes);
            Minecraft.getInstance().gameRenderer.featureRenderDispatcher().renderAllFeatures(nodes);
        }
    }

    /**
     * Vertex stream packed into an int array, STRIDE ints per vertex:
     * position, color, uv, overlay, light, normal, spare, line width.
     */
    final class Vertices implements VertexConsumer {
        /**
         * Layout is 0–2 position, 3 colour, 4–5 uv, 6 overlay (packed), 7 light (packed), 8–10
         * normal, 11 spare, 12 line width.
         */
        private static final int STRIDE = 13;

        /**
         * Starts with room for 64 vertices. Capacity stays a multiple of `STRIDE` and doubles, so
         * one growth always fits the next vertex.
         */
        private int[] data = new int[STRIDE * 64];
        private int size;

        private void put(int field, float value) {
            // Writes into the most recently started vertex. Before any `addVertex` the index is
            // negative and the write throws.
            data[size - STRIDE + field] = Float.floatToRawIntBits(value);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (size + STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            // `size` counts ints, not vertices; one vertex adds 13.
            size += STRIDE;
            put(0, x);
            put(1, y);
            put(2, z);
            // Defaults: opaque white, line width 1.
            setColor(0xFFFFFFFF);
            put(12, 1.0f);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs ARGB, e.g. (255, 0, 0, 255) gives 0xFFFF0000.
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
            // `u` fills the low 16 bits and `v` the high, e.g. `u`=10, `v`=15 gives 0x000F000A;
            // replay hands the packed int to `setOverlay`.
            data[size - STRIDE + 6] = u & 0xFFFF | v << 16;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Packed the same way as `setUv1`; replay hands it to `setLight`.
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
            // Only the `size` ints actually written are kept.
            return Arrays.copyOf(data, size);
        }

        /** Each triangle plus its third vertex repeated. */
        private static int[] trianglesAsQuads(int[] vertices) {
            // A whole number of triangles is required: 39 ints each.
            if (vertices.length % (3 * STRIDE) != 0) {
                throw new IllegalArgumentException("Incomplete triangle submission");
            }
            // Two triangles (78 ints) become 104 ints, i.e. 8 vertices.
            int[] quads = new int[vertices.length / 3 * 4];
            for (int triangle = 0, i = 0; triangle < vertices.length; triangle += 3 * STRIDE, i += 4 * STRIDE) {
                System.arraycopy(vertices, triangle, quads, i, 3 * STRIDE);
                // The fourth vertex repeats the third, giving a degenerate quad a, b, c, c.
                System.arraycopy(vertices, triangle + 2 * STRIDE, quads, i + 3 * STRIDE, STRIDE);
            }
            return quads;
        }

        private static float readFloat(int[] data, int field) {
            return Float.intBitsToFloat(data[field]);
        }

        /** Writes the recorded vertices to out, transformed by pose. */
        private static void replay(int[] data, PoseStack.Pose pose, VertexConsumer out) {
            // One vector is reused for every vertex's transformed normal.
            Vector3f normal = new Vector3f();
            for (int i = 0; i < data.length; i += STRIDE) {
                // The normal goes through the pose's normal transform, while the position uses the
                // pose matrix in `addVertex`.
                pose.transformNormal(readFloat(data, i + 8), readFloat(data, i + 9), readFloat(data, i + 10), normal);
                out.addVertex(pose.pose(), readFloat(data, i), readFloat(data, i + 1), readFloat(data, i + 2))
                        .setColor(data[i + 3])
                        .setUv(readFloat(data, i + 4), readFloat(data, i + 5))
                        .setOverlay(data[i + 6])
                        .setLight(data[i + 7])
                        .setNormal(normal.x, normal.y, normal.z)
                        .setLineWidth(readFloat(data, i + 12));
            }
        }
    }
}
