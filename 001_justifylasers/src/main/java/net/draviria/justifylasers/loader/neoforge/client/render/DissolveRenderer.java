/*
 * Turns entities listed in a fizzler packet into client-side dissolve effects. receive snapshots
 * each entity's rendered geometry, cuts it into small triangles grouped by render layer, and
 * stores an Effect with its own fragment simulation. tick advances those simulations once per
 * client tick and drops effects after 60 ticks or when the level changes. render draws each effect
 * with the loaded shader, uploading meshes and fragment offsets to the GPU on demand. All state is
 * static, and render does nothing until initialize has registered the shader and its callback has
 * supplied a program.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.fizzler.DissolveMotion;
import net.draviria.justifylasers.loader.neoforge.network.FizzlerPacket;
import net.draviria.justifylasers.loader.neoforge.platform.PortalClipConsumer;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class DissolveRenderer {
    private static final int MAX_VERTICES = 28_000;
    private static final int MAX_TOTAL_VERTICES = 180_000;
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static EffectProgram program;
    /**
     * Set while a snapshot render runs, so a capture started from inside that render returns at
     * once; readable through capturing().
     */
    private static boolean capturing;
    private static Object world;

    public static boolean capturing() {
        return capturing;
    }

    private record Part(RenderType layer, List<float[][]> quads) {
    }

    private static final class Effect {
        final DissolveMotion motion;
        final long started;
        final List<Part> parts;
        /**
         * One mesh per part, in the same order as parts, each uploaded on first render.
         */
        final List<GpuMesh> buffers = new ArrayList<>();
        final int vertices;
        GpuMesh sparks;
        final DissolveFragments fragments;
        final DissolveOffsets offsets = new DissolveOffsets();
        /**
         * True until the current fragment offsets have been uploaded; tick sets it again whenever
         * the simulation advanced.
         */
        boolean dirty = true;

        Effect(DissolveMotion motion, long started, List<Part> parts, int vertices) {
            this.motion = motion;
            this.started = started;
            this.parts = parts;
            this.vertices = vertices;
            this.fragments = new DissolveFragments(parts.stream().flatMap(part -> part.quads.stream()).toList(), motion);
        }

        void close() {
            buffers.forEach(GpuMesh::close);
            buffers.clear();
            offsets.close();
            if (sparks != null) {
                sparks.close();
                sparks = null;
            }
        }
    }

    public static void initialize() {
        EffectProgram.register("entity_dissolve", DefaultVertexFormat.ENTITY, loaded -> {
            clear();
            program = loaded;
        });
    }

    public static void clear() {
        EFFECTS.forEach(Effect::close);
        EFFECTS.clear();
        world = null;
    }

    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // A change of level, including to or from none, closes every effect and its GPU resources.
        if (world != level) {
            clear();
            world = level;
        }
        if (level != null) {
            EFFECTS.removeIf(effect -> {
                // An effect lives 60 game ticks, the same cap advance uses; until then its
                // fragments catch up to the elapsed ticks.
                if (level.getGameTime() - effect.started > 60) {
                    effect.close();
                    return true;
                }
                effect.dirty |= effect.fragments.advance(level, (int) (level.getGameTime() - effect.started));
                return false;
            });
        }
    }

    public static int activeCount() {
        return EFFECTS.size();
    }

    public static double maximumTravel() {
        return EFFECTS.stream().mapToDouble(effect -> effect.fragments.travel()).max().orElse(0);
    }

    public static double lowestFragment() {
        return EFFECTS.stream().mapToDouble(effect -> effect.fragments.lowest()).min().orElse(Double.POSITIVE_INFINITY);
    }

    public static double furthestFragment(Direction.Axis axis) {
        return EFFECTS.stream().mapToDouble(effect -> effect.fragments.furthest(axis)).max().orElse(Double.NEGATIVE_INFINITY);
    }

    public static void receive(FizzlerPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || !minecraft.level.dimension().identifier().equals(packet.dimension())) {
            return;
        }
        // Ticking first drops expired effects, and resets state on a level change, before new
        // effects are added.
        tick();
        for (DissolveMotion motion : packet.dissolved()) {
            Entity entity = minecraft.level.getEntity(motion.entityId());
            if (entity != null) {
                capture(entity, motion);
            }
        }
    }

    private static void capture(Entity entity, DissolveMotion motion) {
        if (capturing) {
            return;
        }
        Capture capture = new Capture();
        capturing = true;
        try {
            Minecraft.getInstance().getEntityRenderDispatcher();
            // A fresh pose stack leaves captured positions relative to the entity's render origin;
            // render later translates them to the motion position.
            EntityGeometry.render(entity, 1, new PoseStack(), capture, 0xf000f0);
            capture.finish();
            if (capture.count == 0) {
                return;
            }
            // Evicts the oldest effects until fewer than 16 remain and the total fits in 180,000
            // vertices. With 15 effects of 12,000 vertices and a 4,000-vertex capture, removing
            // one leaves 14 effects and 172,000.
            while (!EFFECTS.isEmpty() && (EFFECTS.size() >= 16 || EFFECTS.stream().mapToInt(active -> active.vertices).sum() + capture.count > MAX_TOTAL_VERTICES)) {
                EFFECTS.remove(0).close();
            }
            EFFECTS.add(new Effect(motion, entity.level().getGameTime(), capture.parts(), capture.count));
        } catch (RuntimeException failure) {
            // A runtime failure during the snapshot is logged at debug level, and that entity gets
            // no effect.
            JustifyLasers.LOGGER.debug("Cannot snapshot entity model for emancipation", failure);
        } finally {
            capturing = false;
        }
    }

    private static final class Capture implements ModelDrawSource {
        /**
         * Insertion order keeps parts in the order the entity first drew each layer.
         */
        final Map<RenderType, Collector> layers = new LinkedHashMap<>();
        int count;

        @Override
        public VertexConsumer getBuffer(RenderType layer) {
            return layers.computeIfAbsent(layer, Collector::new).consumer;
        }

        void finish() {
            layers.values().forEach(layer -> layer.consumer.finish());
        }

        List<Part> parts() {
            return layers.entrySet().stream().filter(entry -> !entry.getValue().quads.isEmpty())
                    .map(entry -> new Part(entry.getKey(), List.copyOf(entry.getValue().quads))).toList();
        }

        private final class Collector extends PortalClipMesh {
            final int primitive;
            final PortalClipConsumer consumer;
            final List<float[]> face = new ArrayList<>(4);
            final List<float[][]> quads = new ArrayList<>();

            Collector(RenderType layer) {
                super(null, new Vector4f(), 4);
                // Line layers have no area and are skipped.
                primitive = layer.primitiveTopology() == PrimitiveTopology.TRIANGLES ? 3
                        : layer.primitiveTopology() == PrimitiveTopology.QUADS ? 4 : 0;
                consumer = new PortalClipConsumer(this, layer.format());
            }

            @Override
            public void finish() {
                // Takes the pending vertex from the inherited field and groups vertices into faces
                // of the layer's primitive size.
                if (vertex == null) {
                    return;
                }
                // The 28,000-vertex budget is shared by every layer of the capture. Once it is
                // reached, or when the layer is neither triangles nor quads, vertices are consumed
                // and dropped.
                if (Capture.this.count >= MAX_VERTICES || primitive == 0) {
                    vertex = null;
                    return;
                }
                face.add(vertex);
                vertex = null;
                // A quad 0-1-2-3 becomes triangles 0-1-2 and 0-2-3, both keeping the original
                // winding.
                if (face.size() == primitive) {
                    triangle(face.get(0), face.get(1), face.get(2), 0);
                    if (primitive == 4) {
                        triangle(face.get(0), face.get(2), face.get(3), 0);
                    }
                    face.clear();
                }
            }

            // Splits the longest edge until the triangle is small enough, then stores it as a degenerate quad.
            void triangle(float[] a, float[] b, float[] c, int depth) {
                if (Capture.this.count >= MAX_VERTICES) {
                    return;
                }
                float ab = distance(a, b);
                float bc = distance(b, c);
                float ca = distance(c, a);
                // distance returns a squared length, so 0.025 means edges longer than about 0.16
                // blocks. Depth 5 limits one source triangle to 32 pieces. The 32-vertex margin
                // stops splitting near the budget, so the triangles that follow are stored whole.
                if (Math.max(ab, Math.max(bc, ca)) > 0.025 && depth < 5 && Capture.this.count < MAX_VERTICES - 32) {
                    // Each split keeps the parent's vertex order, so both halves face the same way
                    // as the original.
                    if (ab >= bc && ab >= ca) {
                        float[] center = mid(a, b);
                        triangle(a, center, c, depth + 1);
                        triangle(center, b, c, depth + 1);
                    } else if (bc >= ca) {
                        float[] center = mid(b, c);
                        triangle(a, b, center, depth + 1);
                        triangle(a, center, c, depth + 1);
                    } else {
                        float[] center = mid(c, a);
                        triangle(a, b, center, depth + 1);
                        triangle(center, b, c, depth + 1);
                    }
                    return;
                }
                Vector3f normal = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]).cross(c[0] - a[0], c[1] - a[1], c[2] - a[2]);
                if (normal.lengthSquared() < 1.0E-14) {
                    return;
                }
                // c is repeated so every entry has four vertices and fits a quad buffer; count
                // grows by 4.
                quads.add(new float[][]{a, b, c, c});
                Capture.this.count += 4;
            }

            /**
             * Squared distance is enough because callers only compare lengths.
             */
            static float distance(float[] a, float[] b) {
                float x = a[0] - b[0];
                float y = a[1] - b[1];
                float z = a[2] - b[2];
                return x * x + y * y + z * z;
            }

            static float[] mid(float[] a, float[] b) {
                float[] result = new float[a.length];
                for (int index = 0; index < result.length; index++) {
                    // Every attribute is averaged, not just position, so colour, texture
                    // coordinates and normal stay consistent on new vertices.
                    result[index] = (a[index] + b[index]) * 0.5F;
                }
                return result;
            }
        }
    }

    public static void render(Vec3 camera, Matrix4f cameraPose, GpuBufferSlice projection, float tickDelta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (program == null || minecraft.level == null || EFFECTS.isEmpty()) {
            return;
        }
        for (Effect effect : EFFECTS) {
            // Ticks include the partial tick; Age is in seconds, so 30.5 ticks give 1.525.
            float ticks = minecraft.level.getGameTime() - effect.started + tickDelta;
            float age = ticks / 20;
            Vec3 fixed = effect.motion.position();
            // 36,864 is 192 squared, so effects more than 192 blocks from the camera are skipped.
            if (fixed.distanceToSqr(camera) > 36_864) {
                continue;
            }
            program.getUniform("Age").set(new float[]{age});
            MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
            // Offsets are uploaded only after the simulation changed.
            if (effect.dirty) {
                effect.offsets.upload(effect.fragments.bodies);
                effect.dirty = false;
            }
            program.setBuffer("FragmentMotion", effect.offsets.buffer());
            program.getUniform("TickDelta").set(new float[]{tickDelta});
            Vec3 offset = fixed.subtract(camera);
            // Mesh vertices are model-local, so the pose is translated by the effect position
            // minus the camera.
            Matrix4f pose = new Matrix4f(cameraPose).translate((float) offset.x, (float) offset.y, (float) offset.z);
            for (int index = 0; index < effect.parts.size(); index++) {
                Part part = effect.parts.get(index);
                // Parts are uploaded one at a time on first draw; the index check relies on
                // buffers growing in step with parts.
                if (effect.buffers.size() <= index) {
                    effect.buffers.add(upload(part, effect.fragments));
                }
                program.getUniform("EffectPass").set(new float[]{0});
                program.getUniform("GlowRadius").set(new float[]{0});
                GpuMesh mesh = effect.buffers.get(index);
                program.draw(mesh, pose, projection, part.layer, true);

                // Pass 0 draws the model itself; during the first 1.05 seconds, pass 1 redraws it
                // three times with growing glow radii.
                if (age < 1.05F) {
                    program.getUniform("EffectPass").set(new float[]{1});
                    for (float radius : new float[]{0.018F, 0.042F, 0.078F}) {
                        program.getUniform("GlowRadius").set(new float[]{radius});
                        program.draw(mesh, pose, projection, part.layer, false);
                    }
                }
            }
            // Sparks draw as pass 2 for 1.65 seconds using the first part's layer; parts is never
            // empty, because capture skips snapshots with no vertices and parts() drops empty
            // layers.
            if (age < 1.65F) {
                if (effect.sparks == null) {
                    effect.sparks = uploadSparks(effect);
                }
                program.getUniform("EffectPass").set(new float[]{2});
                program.getUniform("GlowRadius").set(new float[]{0});
                program.draw(effect.sparks, pose, projection, effect.parts.get(0).layer, false);
            }
        }
    }

    private static GpuMesh uploadSparks(Effect effect) {
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.ENTITY);
        // Spark indices start at 64 and follow the sparks list order, matching the bodies the
        // fragments constructor built for them.
        int group = DissolveFragments.PERIMETER_COUNT;
        for (float[] spark : effect.fragments.sparks) {
            int seed = DissolveFragments.seed(group);
            // All four corners share the spark position; only the texture coordinates differ, and
            // UV2 carries the body index and its seed.
            for (float[] uv : new float[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                RenderVersion.endVertex(b.addVertex(spark[0], spark[1], spark[2])
                        .setColor(255, 255, 255, 255)
                        .setUv(uv[0], uv[1])
                        .setUv1(0, 0)
                        .setUv2(group, seed)
                        .setNormal(spark[13], spark[14], spark[15]));
            }
            group++;
        }
        return uploadBuffer(b);
    }

    private static GpuMesh upload(Part part, DissolveFragments fragments) {
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.ENTITY);
        for (float[][] q : part.quads) {
            // group returns the same index as the perimeter body built from this quad, so UV2 ties
            // every vertex of the quad to that body's offsets.
            int group = fragments.group(q);
            int seed = DissolveFragments.seed(group);
            for (float[] v : q) {
                // Captured vertices hold position at 0-2, colour at 3-6, texture coordinates at
                // 7-8 and normal at 13-15.
                RenderVersion.endVertex(b.addVertex(v[0], v[1], v[2]).setColor((int) v[3], (int) v[4], (int) v[5], (int) v[6])
                        .setUv(v[7], v[8]).setUv1(0, 0).setUv2(group, seed).setNormal(v[13], v[14], v[15]));
            }
        }
        return uploadBuffer(b);
    }

    private static GpuMesh uploadBuffer(BufferBuilder b) {
        // The CPU-side mesh data is closed once its contents are uploaded.
        try (MeshData mesh = b.buildOrThrow()) {
            return GpuMesh.upload(mesh);
        }
    }

    private DissolveRenderer() {
    }
}
