/*
 * Turns entities hit by a fizzler into a dissolving, breaking-apart copy of their model. receive()
 * re-renders each named entity through a capturing sink that keeps triangles per render layer and
 * subdivides them. Each capture becomes an Effect with its own DissolveFragments physics. tick()
 * advances the physics and drops effects older than 60 game ticks. render() draws each effect with
 * the shared EffectProgram: a base pass, three glow passes while younger than 1.05 s, and a spark
 * pass while younger than 1.65 s. All state is static and is cleared when the client level changes
 * or the shader reloads.
 */
package net.draviria.justifylasers.client.render;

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

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.fizzler.DissolveMotion;
import net.draviria.justifylasers.network.FizzlerPacket;
import net.draviria.justifylasers.platform.PortalClipConsumer;
import net.draviria.justifylasers.platform.RenderVersion;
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
    /**
     * The per-entity cap and the cap across all effects both count 4 per stored triangle.
     */
    private static final int MAX_VERTICES = 28_000;
    private static final int MAX_TOTAL_VERTICES = 180_000;
    /**
     * Oldest first, so eviction removes index 0.
     */
    private static final List<Effect> EFFECTS = new ArrayList<>();
    private static EffectProgram program;
    /**
     * Guards against nested captures, since capture renders entities that could trigger more
     * rendering.
     */
    private static boolean capturing;
    /**
     * The level the current effects belong to, compared by identity.
     */
    private static Object world;

    public static boolean capturing() {
        return capturing;
    }

    /**
     * Each entry holds one triangle as four vertex arrays, the last repeating the third, so it can
     * go through a quad builder.
     */
    private record Part(RenderType layer, List<float[][]> quads) {
    }

    /**
     * GPU meshes are created lazily on first draw, one per part index, plus one spark mesh. dirty
     * marks offsets that must be re-uploaded before the next draw.
     */
    private static final class Effect {
        final DissolveMotion motion;
        final long started;
        final List<Part> parts;
        final List<GpuMesh> buffers = new ArrayList<>();
        final int vertices;
        GpuMesh sparks;
        final DissolveFragments fragments;
        final DissolveOffsets offsets = new DissolveOffsets();
        boolean dirty = true;

        Effect(DissolveMotion motion, long started, List<Part> parts, int vertices) {
            this.motion = motion;
            this.started = started;
            this.parts = parts;
            this.vertices = vertices;
            fragments = new DissolveFragments(
                    parts.stream().flatMap(part -> part.quads.stream()).toList(), motion);
        }

        /**
         * Releases GPU resources only. The fragment physics is plain heap data.
         */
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
        EffectProgram.register("entity_dissolve", DefaultVertexFormat.ENTITY,
                loaded -> {
                    // Existing effects are dropped before the newly loaded program is installed.
                    clear();
                    program = loaded;
                });
    }

    public static void clear() {
        EFFECTS.forEach(Effect::close);
        EFFECTS.clear();
        world = null;
    }

    /**
     * A level change clears all effects first. Each remaining effect is then expired after 60 game
     * ticks or advanced. The result is ORed into dirty so a pending upload is not lost by a tick
     * that did no steps.
     */
    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        if (world != level) {
            clear();
            world = level;
        }
        if (level == null) {
            return;
        }
        EFFECTS.removeIf(effect -> {
            if (level.getGameTime() - effect.started > 60) {
                effect.close();
                return true;
            }
            effect.dirty |= effect.fragments.advance(
                    level, (int) (level.getGameTime() - effect.started));
            return false;
        });
    }

    public static int activeCount() {
        return EFFECTS.size();
    }

    public static double maximumTravel() {
        return EFFECTS.stream().mapToDouble(effect -> effect.fragments.travel()).max().orElse(0);
    }

    public static double lowestFragment() {
        return EFFECTS.stream().mapToDouble(
                effect -> effect.fragments.lowest()).min().orElse(Double.POSITIVE_INFINITY);
    }

    public static double furthestFragment(Direction.Axis axis) {
        return EFFECTS.stream().mapToDouble(
                effect -> effect.fragments.furthest(axis))
                .max().orElse(Double.NEGATIVE_INFINITY);
    }

    public static void receive(FizzlerPacket packet) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || !minecraft.level.dimension().identifier().equals(packet.dimension())) {
            return;
        }
        // Ticking first lets a level change clear stale effects, and catches existing effects up,
        // before new ones are added.
        tick();
        for (var motion : packet.dissolved()) {
            var entity = minecraft.level.getEntity(motion.entityId());
            if (entity != null) {
                capture(entity, motion);
            }
        }
    }

    /**
     * Renders the entity at full brightness with a fresh pose into a Capture and stores the result
     * as a new effect. A capture with no vertices adds nothing.
     */
    private static void capture(Entity entity, DissolveMotion motion) {
        if (capturing) {
            return;
        }
        var buffers = new Capture();
        capturing = true;
        try {
            Minecraft.getInstance().getEntityRenderDispatcher();
            // Full-bright packed light
            EntityGeometry.render(entity, 1F, new PoseStack(),
                    buffers, 15728880);
            buffers.finish();
            if (buffers.count == 0) {
                return;
            }
            // Evicts the oldest effects while 16 exist or the new capture would push the total
            // over 180,000. Example: 15 effects holding 170,000 plus a 20,000 capture gives
            // 190,000, so the oldest is dropped.
            while (!EFFECTS.isEmpty() && (EFFECTS.size() >= 16
                    || EFFECTS.stream().mapToInt(effect -> effect.vertices).sum()
                    + buffers.count > MAX_TOTAL_VERTICES)) {
                EFFECTS.remove(0).close();
            }
            EFFECTS.add(new Effect(motion, entity.level().getGameTime(),
                    buffers.parts(), buffers.count));
        } catch (RuntimeException exception) {
            JustifyLasers.LOGGER.debug("Cannot snapshot entity model for emancipation", exception);
        } finally {
            capturing = false;
        }
    }

    /**
     * One Collector per layer, in the order layers are first requested, so parts are drawn in
     * capture order. count is shared, so MAX_VERTICES applies to the whole entity across layers.
     */
    private static final class Capture implements ModelDrawSource {
        final Map<RenderType, Collector> layers = new LinkedHashMap<>();
        int count;

        @Override
        public VertexConsumer getBuffer(RenderType layer) {
            return layers.computeIfAbsent(layer, key -> new Collector(this, layer)).consumer;
        }

        void finish() {
            layers.values().forEach(collector -> collector.consumer.finish());
        }

        /**
         * Layers that produced no triangles are dropped, and the triangle lists are copied.
         */
        List<Part> parts() {
            return layers.entrySet().stream()
                    .filter(entry -> !entry.getValue().quads.isEmpty())
                    .map(entry -> new Part(entry.getKey(), List.copyOf(entry.getValue().quads)))
                    .toList();
        }
    }

    private static final class Collector extends PortalClipMesh {
        final Capture owner;
        final int primitive;
        final PortalClipConsumer consumer;
        final List<float[]> face = new ArrayList<>(4);
        final List<float[][]> quads = new ArrayList<>();

        Collector(Capture owner, RenderType layer) {
            super(null, new Vector4f(), 4);
            this.owner = owner;
            // Collects vertices into faces of the layer's size. Quads are split into two
            // triangles, (0,1,2) and (0,2,3). Line layers have no area and are skipped.
            primitive = layer.primitiveTopology() == PrimitiveTopology.TRIANGLES
                    ? 3 : layer.primitiveTopology() == PrimitiveTopology.QUADS ? 4 : 0;
            consumer = new PortalClipConsumer(this, layer.format());
        }

        /**
         * Moves the pending vertex, if any, into the current face. Once the face holds as many
         * vertices as the primitive, it is emitted as one or two triangles. Past the cap, or on a
         * line layer, the vertex is discarded.
         */
        @Override
        public void finish() {
            if (vertex == null) {
                return;
            }
            if (owner.count >= MAX_VERTICES || primitive == 0) {
                vertex = null;
                return;
            }
            face.add(vertex);
            vertex = null;
            if (face.size() == primitive) {
                triangle(face.get(0), face.get(1), face.get(2), 0);
                if (primitive == 4) {
                    triangle(face.get(0), face.get(2), face.get(3), 0);
                }
                face.clear();
            }
        }

        /**
         * Recursively splits the longest edge until every squared edge length is at most 0.025
         * (about 0.16 blocks) or the depth reaches 5, giving at most 32 pieces per input triangle.
         * Splitting also stops within 32 of the cap. Each kept triangle adds 4 to the shared
         * count.
         */
        void triangle(float[] a, float[] b, float[] c, int depth) {
            if (owner.count >= MAX_VERTICES) {
                return;
            }
            float ab = distance(a, b);
            float bc = distance(b, c);
            float ca = distance(c, a);
            // distance() returns the squared length, so 0.025 is compared against squared values.
            if (Math.max(ab, Math.max(bc, ca)) > 0.025
                    && depth < 5 && owner.count < MAX_VERTICES - 32) {
                if (ab >= bc && ab >= ca) {
                    var split = mid(a, b);
                    triangle(a, split, c, depth + 1);
                    triangle(split, b, c, depth + 1);
                } else if (bc >= ca) {
                    var split = mid(b, c);
                    triangle(a, b, split, depth + 1);
                    triangle(a, split, c, depth + 1);
                } else {
                    var split = mid(c, a);
                    triangle(a, b, split, depth + 1);
                    triangle(split, b, c, depth + 1);
                }
                return;
            }
            var edge = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]);
            // A near-zero cross product means a zero-area triangle, which is dropped.
            if (edge.cross(c[0] - a[0], c[1] - a[1],
                    c[2] - a[2]).lengthSquared() < 1.0E-14) {
                return;
            }
            quads.add(new float[][]{a, b, c, c});
            owner.count += 4;
        }

        static float distance(float[] a, float[] b) {
            float x = a[0] - b[0];
            float y = a[1] - b[1];
            float z = a[2] - b[2];
            return x * x + y * y + z * z;
        }

        /**
         * Averages every component, not just position, so colour, UV and normal are interpolated
         * along the split edge too.
         */
        static float[] mid(float[] a, float[] b) {
            var result = new float[a.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = (a[i] + b[i]) * 0.5F;
            }
            return result;
        }
    }

    /**
     * Draws every effect within 192 blocks of the camera, comparing squared distances. Age is in
     * seconds including the partial tick, and it selects which passes run. Offsets are uploaded
     * only when physics changed, and part meshes are built on first use.
     */
    public static void render(Vec3 camera, Matrix4f view, GpuBufferSlice projection, float partialTick) {
        var minecraft = Minecraft.getInstance();
        if (program == null || minecraft.level == null || EFFECTS.isEmpty()) {
            return;
        }
        for (var effect : EFFECTS) {
            float age = (minecraft.level.getGameTime() - effect.started
                    + partialTick) / 20F;
            var center = effect.motion.position();
            if (center.distanceToSqr(camera) > 192 * 192) {
                continue;
            }
            // The program is shared, so its uniforms and motion buffer are reset for each effect
            // before drawing.
            program.getUniform("Age").set(new float[]{age});
            MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
            if (effect.dirty) {
                effect.offsets.upload(effect.fragments.bodies);
                effect.dirty = false;
            }
            program.setBuffer("FragmentMotion", effect.offsets.buffer());
            program.getUniform("TickDelta").set(new float[]{partialTick});
            var relative = center.subtract(camera);
            // Vertices are in model space around the motion position, so the view matrix is
            // translated by that position relative to the camera.
            var transform = new Matrix4f(view).translate(
                    (float) relative.x, (float) relative.y, (float) relative.z);
            for (int index = 0; index < effect.parts.size(); index++) {
                var part = effect.parts.get(index);
                if (effect.buffers.size() <= index) {
                    effect.buffers.add(upload(part, effect.fragments));
                }
                // Pass 0 is the base draw. Pass 1 redraws the same mesh at three glow radii while
                // age is under 1.05 s, about 21 ticks.
                program.getUniform("EffectPass").set(new float[]{0F});
                program.getUniform("GlowRadius").set(new float[]{0F});
                var buffer = effect.buffers.get(index);
                program.draw(buffer, transform, projection, part.layer, true);
                if (age < 1.05F) {
                    program.getUniform("EffectPass").set(new float[]{1F});
                    for (float radius : new float[]{0.018F, 0.042F, 0.078F}) {
                        program.getUniform("GlowRadius").set(new float[]{radius});
                        program.draw(buffer, transform, projection, part.layer, false);
                    }
                }
            }
            // Sparks are drawn until 1.65 s, about 33 ticks, using the first part's layer.
            if (age < 1.65F) {
                if (effect.sparks == null) {
                    effect.sparks = uploadSparks(effect);
                }
                program.getUniform("EffectPass").set(new float[]{2F});
                program.getUniform("GlowRadius").set(new float[]{0F});
                program.draw(effect.sparks, transform, projection,
                        effect.parts.get(0).layer, false);
            }
        }
    }

    /**
     * Builds one quad per spark, all four corners at the spark point and told apart only by UV.
     * UV2 carries the slot index 64+n and its seed, matching the spark's body slot in
     * DissolveFragments.
     */
    private static GpuMesh uploadSparks(Effect effect) {
        var builder = RenderVersion.beginQuads(DefaultVertexFormat.ENTITY);
        int group = 64;
        for (var spark : effect.fragments.sparks) {
            int seed = DissolveFragments.seed(group);
            for (var corner : new float[][]{{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                RenderVersion.endVertex(builder.addVertex(
                                spark[0], spark[1], spark[2])
                        .setColor(255, 255, 255, 255)
                        .setUv(corner[0], corner[1]).setUv1(0, 0)
                        .setUv2(group, seed)
                        .setNormal(spark[13], spark[14], spark[15]));
            }
            group++;
        }
        return uploadBuffer(builder);
    }

    /**
     * Writes each vertex with its triangle's grid cell and that cell's seed in UV2, the same slot
     * the cell's body occupies in the motion buffer. Vertex array indices are 0–2 position, 3–6
     * colour, 7–8 UV and 13–15 normal.
     */
    private static GpuMesh upload(Part part, DissolveFragments fragments) {
        var builder = RenderVersion.beginQuads(DefaultVertexFormat.ENTITY);
        for (var vertices : part.quads) {
            int group = fragments.group(vertices);
            int seed = DissolveFragments.seed(group);
            for (var vertex : vertices) {
                RenderVersion.endVertex(builder.addVertex(
                                vertex[0], vertex[1], vertex[2])
                        .setColor((int) vertex[3], (int) vertex[4],
                                (int) vertex[5], (int) vertex[6])
                        .setUv(vertex[7], vertex[8]).setUv1(0, 0)
                        .setUv2(group, seed)
                        .setNormal(vertex[13], vertex[14], vertex[15]));
            }
        }
        return uploadBuffer(builder);
    }

    private static GpuMesh uploadBuffer(BufferBuilder builder) {
        // The built mesh data is closed once uploaded, even if the upload throws.
        try (MeshData data = builder.buildOrThrow()) {
            return GpuMesh.upload(data);
        }
    }

    private DissolveRenderer() {
    }
}
