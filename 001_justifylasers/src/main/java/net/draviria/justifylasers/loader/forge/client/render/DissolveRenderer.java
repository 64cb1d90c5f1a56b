/*
 * Turns entities removed by a fizzler packet into short-lived dissolve effects drawn with a custom
 * shader. receive() captures each named entity by rendering it once into a Capture buffer source,
 * whose Collectors cut every face into small triangles stored per render layer. Each Effect owns
 * GPU buffers, fragment simulation state and an offsets texture that tick() advances and render()
 * uploads only when marked dirty. Effects expire after 60 game ticks, and all of them are dropped
 * whenever the client level changes or the shader is reloaded. render() draws solid, glow and
 * spark passes and then restores the previous shader and texture.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.fizzler.DissolveMotion;
import net.draviria.justifylasers.loader.forge.network.FizzlerPacket;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.PortalClipConsumer;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Snapshots entity models and renders them as dissolving fragments. */
public final class DissolveRenderer {
    /**
     * MAX_VERTICES caps one capture across all of its layers, while MAX_TOTAL_VERTICES caps the
     * sum over live effects and drives eviction in capture().
     */
    private static final int MAX_VERTICES = 28_000, MAX_TOTAL_VERTICES = 180_000;
    private record Part(RenderType layer, List<float[][]> quads) {}
    private static final class Effect {
        final DissolveMotion motion; final long started; final List<Part> parts;
        final List<VertexBuffer> buffers = new ArrayList<>(); final int vertices;
        /**
         * Spark buffers and part buffers are built lazily on the first render, so an effect that
         * is never drawn never touches the GPU.
         */
        VertexBuffer sparks; final DissolveFragments fragments;
        final DissolveOffsets offsets = new DissolveOffsets();
        /**
         * Starts true so the first render uploads the initial fragment offsets.
         */
        boolean dirty = true;
        Effect(DissolveMotion motion, long started, List<Part> parts, int vertices) {
            this.motion = motion; this.started = started; this.parts = parts; this.vertices = vertices;
            this.fragments = new DissolveFragments(parts.stream().flatMap(part -> part.quads.stream()).toList(), motion);
        }
        /**
         * Frees every GPU resource; it is called both on expiry and on eviction, and a second call
         * does nothing because the lists are cleared and sparks is nulled.
         */
        void close() { buffers.forEach(VertexBuffer::close); buffers.clear(); offsets.close();
            if (sparks != null) { sparks.close(); sparks = null; } }
    }
    private static final List<Effect> EFFECTS = new ArrayList<>();
    /**
     * Set only while capture() renders an entity, so that rendering which reaches capture() again
     * returns at once instead of recursing.
     */
    private static ShaderInstance program; private static boolean capturing;
    private static Object world;

    public static boolean capturing() { return capturing; }

    public static void initialize() {
        // A shader reload drops all effects first, so no effect outlives the program it was drawn
        // with.
        ClientPlatform.registerShader("entity_dissolve", DefaultVertexFormat.NEW_ENTITY,
                shader -> { clear(); program = shader; });
    }
    /**
     * Nulling world makes the next tick() treat the current level as new, which clears once more
     * and then records it.
     */
    public static void clear() { EFFECTS.forEach(Effect::close); EFFECTS.clear(); world = null; }
    public static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // A level change, including a disconnect to null, frees every effect because their
        // positions and buffers belong to the old world.
        if (world != level) { clear(); world = level; }
        if (level == null) return;
        EFFECTS.removeIf(effect -> {
            // Age is measured in game ticks from the capture time; an effect lives while the gap
            // is at most 60, so one started at tick 100 is removed at tick 161.
            if (level.getGameTime() - effect.started > 60) { effect.close(); return true; }
            // Any fragment movement marks the offsets dirty until render() uploads them; the flag
            // is OR-ed so an unconsumed change from an earlier tick is kept.
            effect.dirty |= effect.fragments.advance(level, (int) (level.getGameTime() - effect.started));
            return false;
        });
    }

    public static int activeCount() { return EFFECTS.size(); }
    /**
     * These queries fold over all live effects; with none, they give 0, positive infinity and
     * negative infinity, which are the neutral values for max, min and max.
     */
    public static double maximumTravel() { return EFFECTS.stream()
            .mapToDouble(effect -> effect.fragments.travel()).max().orElse(0D); }
    public static double lowestFragment() { return EFFECTS.stream()
            .mapToDouble(effect -> effect.fragments.lowest()).min()
            .orElse(Double.POSITIVE_INFINITY); }
    public static double furthestFragment(Direction.Axis axis) { return EFFECTS.stream()
            .mapToDouble(effect -> effect.fragments.furthest(axis)).max()
            .orElse(Double.NEGATIVE_INFINITY); }

    public static void receive(FizzlerPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // Packets for another dimension are ignored; tick() runs first so expired effects free
        // their vertex budget before new ones are added.
        if (minecraft.level == null || !minecraft.level.dimension().location().equals(packet.dimension())) return;
        tick();
        for (DissolveMotion motion : packet.dissolved()) { Entity entity =
                minecraft.level.getEntity(motion.entityId());
            if (entity != null) capture(entity, motion); }
    }

    private static void capture(Entity entity, DissolveMotion motion) {
        if (capturing) return;
        Capture capture = new Capture(); capturing = true;
        try {
            EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            // Rendering uses the entity's yaw, partial tick 1, an identity pose and full-bright
            // light, so the captured vertices sit relative to the entity origin.
            dispatcher.getRenderer(entity).render(entity, entity.getYRot(), 1F, new PoseStack(),
                    capture, 0x00F000F0);
            capture.finish();
            // An entity whose renderer produced no usable triangles adds no effect.
            if (capture.count == 0) return;
            // Oldest effects are evicted first until fewer than 16 remain and the total fits; for
            // example, live totals of 170,000 plus a new 20,000 evict from the front until the sum
            // is at most 180,000.
            while (!EFFECTS.isEmpty() && (EFFECTS.size() >= 16 || EFFECTS.stream()
                    .mapToInt(effect -> effect.vertices).sum() + capture.count > MAX_TOTAL_VERTICES))
                EFFECTS.remove(0).close();
            EFFECTS.add(new Effect(motion, entity.level().getGameTime(), capture.parts(), capture.count));
        } catch (RuntimeException failure) {
            // A failing renderer is logged at debug level and skipped; the finally block always
            // resets the reentrancy flag.
            JustifyLasers.LOGGER.debug("Cannot snapshot entity model for emancipation", failure);
        } finally { capturing = false; }
    }

    private static final class Capture implements MultiBufferSource {
        /**
         * The insertion-ordered map keeps layers in the order the entity renderer first asked for
         * them, which becomes the draw order of the parts.
         */
        final Map<RenderType, Collector> layers = new LinkedHashMap<>(); int count;
        @Override public VertexConsumer getBuffer(RenderType layer) {
            return layers.computeIfAbsent(layer, key -> new Collector(this, layer)).consumer;
        }
        /**
         * Flushes the vertex each consumer still holds, so the final face of every layer is
         * counted.
         */
        void finish() { layers.values().forEach(layer -> layer.consumer.finish()); }
        List<Part> parts() {
            // Empty layers are dropped and each quad list is copied into an immutable list before
            // it is shared with the Effect.
            return layers.entrySet().stream().filter(entry -> !entry.getValue().quads.isEmpty())
                    .map(entry -> new Part(entry.getKey(), List.copyOf(entry.getValue().quads)))
                    .toList();
        }
    }
    // Splits long triangles at edge midpoints, interpolating every vertex attribute.
    private static final class Collector extends PortalClipMesh {
        final Capture owner; final int primitive; final PortalClipConsumer consumer;
        final VertexFormat.Mode drawMode;
        final List<float[]> face = new ArrayList<>(4); final List<float[][]> quads = new ArrayList<>();
        Collector(Capture owner, RenderType layer) {
            super(null, new Vector4f(), 4); this.owner = owner;
            // Triangle modes yield 3-vertex faces, QUADS is grouped in fours, and line modes have
            // no area and are skipped.
            drawMode = layer.mode();
            primitive = switch (drawMode) { case TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN -> 3;
                case QUADS -> 4; default -> 0; };
            consumer = new PortalClipConsumer(this, layer.format());
        }
        @Override public void finish() {
            if (vertex == null) return;
            // Once the capture budget is reached, or the layer draws lines, each new vertex is
            // discarded rather than buffered.
            if (owner.count >= MAX_VERTICES || primitive == 0) { vertex = null; return; }
            face.add(vertex); vertex = null;
            if (face.size() != primitive) return;
            // A quad is split along the diagonal from its first to its third vertex into triangles
            // (0,1,2) and (0,2,3).
            triangle(face.get(0), face.get(1), face.get(2), 0);
            if (primitive == 4) triangle(face.get(0), face.get(2), face.get(3), 0);
            // Strips and fans keep two vertices so the next vertex forms the following triangle.
            if (drawMode == VertexFormat.Mode.TRIANGLE_STRIP) face.remove(0);
            else if (drawMode == VertexFormat.Mode.TRIANGLE_FAN) face.remove(1);
            else face.clear();
        }
        /**
         * Recursively halves the longest edge; depth stops at 5, so one input triangle yields at
         * most 32 pieces, which the 32-vertex margin before MAX_VERTICES accounts for.
         */
        void triangle(float[] a, float[] b, float[] c, int depth) {
            if (owner.count >= MAX_VERTICES) return;
            float edgeA = distance(a, b), edgeB = distance(b, c), edgeC = distance(c, a);
            float longest = Math.max(edgeA, Math.max(edgeB, edgeC));
            // distance() returns squared length, so 0.025 splits edges longer than about 0.158
            // blocks.
            if (longest > 0.025 && depth < 5 && owner.count < MAX_VERTICES - 32) {
                if (edgeA >= edgeB && edgeA >= edgeC) { float[] ab = mid(a, b);
                    triangle(a, ab, c, depth + 1); triangle(ab, b, c, depth + 1);
                } else if (edgeB >= edgeC) { float[] bc = mid(b, c);
                    triangle(a, b, bc, depth + 1); triangle(a, bc, c, depth + 1);
                } else { float[] ca = mid(c, a);
                    triangle(a, b, ca, depth + 1); triangle(ca, b, c, depth + 1); }
                return;
            }
            Vector3f normal = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2])
                    .cross(c[0] - a[0], c[1] - a[1], c[2] - a[2]);
            // Near-zero-area triangles are dropped, since their cross product gives no usable
            // normal.
            if (normal.lengthSquared() < 1.0E-14) return;
            // Each triangle is stored as a quad whose last vertex is repeated, so every part can
            // be uploaded in quad mode; it counts as 4 vertices.
            quads.add(new float[][] { a, b, c, c }); owner.count += 4;
        }
        static float distance(float[] a, float[] b) { float x = a[0] - b[0], y = a[1] - b[1],
                z = a[2] - b[2]; return x * x + y * y + z * z; }
        static float[] mid(float[] a, float[] b) { float[] out = new float[a.length];
            // Averages every attribute of the two vertices, including colour, UV and normal, not
            // only the position.
            for (int i = 0; i < out.length; i++) out[i] = (a[i] + b[i]) * 0.5F; return out; }
    }

    public static void render(Vec3 camera, Matrix4f view, Matrix4f projection, float delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (program == null || minecraft.level == null || EFFECTS.isEmpty()) return;
        ShaderInstance old = RenderSystem.getShader(); int oldTexture = RenderSystem.getShaderTexture(0);
        for (Effect effect : EFFECTS) {
            // age is in seconds, at 20 ticks per second; for example, 21 ticks plus a partial tick
            // of 0 gives 1.05, the point where glow passes stop.
            float ticks = minecraft.level.getGameTime() - effect.started + delta, age = ticks / 20;
            Vec3 origin = effect.motion.position();
            // Effects more than 192 blocks from the camera are skipped for this frame but keep
            // ticking.
            if (origin.distanceToSqr(camera) > 192D * 192D) continue;
            program.getUniform("Age").set(age);
            MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
            if (effect.dirty) { effect.offsets.upload(effect.fragments.bodies); effect.dirty = false; }
            program.setSampler("FragmentMotion", effect.offsets.texture());
            program.getUniform("TickDelta").set(delta);
            Vec3 offset = origin.subtract(camera);
            // The model matrix applies the view after moving to the effect origin relative to the
            // camera, which keeps the float offsets small.
            Matrix4f model = new Matrix4f(view).translate((float) offset.x, (float) offset.y,
                    (float) offset.z);
            for (int index = 0; index < effect.parts.size(); index++) {
                Part part = effect.parts.get(index);
                if (effect.buffers.size() <= index) effect.buffers.add(upload(part, effect.fragments));
                // The part's own layer is set up only to read which texture it binds to unit 0; it
                // is then cleared and the halo layer state is used for drawing.
                part.layer.setupRenderState();
                int texture = RenderSystem.getShaderTexture(0);
                part.layer.clearRenderState();
                LaserRenderLayers.SHADER_BEAM_HALO.setupRenderState();
                try {
                    RenderSystem.depthMask(true);
                    RenderSystem.setShaderTexture(0, texture);
                    RenderSystem.defaultBlendFunc();
                    program.setSampler("Sampler0", texture);
                    // Pass 0 draws the solid fragments with depth writes; passes of type 1 redraw
                    // the same mesh without depth writes at three growing glow radii.
                    program.getUniform("EffectPass").set(0F);
                    program.getUniform("GlowRadius").set(0F);
                    VertexBuffer mesh = effect.buffers.get(index); draw(mesh, model, projection);
                    if (age < 1.05F) {
                        RenderSystem.depthMask(false);
                        program.getUniform("EffectPass").set(1F);
                        for (float radius : new float[] { 0.018F, 0.042F, 0.078F }) {
                            program.getUniform("GlowRadius").set(radius);
                            draw(mesh, model, projection);
                        }
                    }
                } finally {
                    LaserRenderLayers.SHADER_BEAM_HALO.clearRenderState();
                    // The previous shader and texture are restored after each part, so an
                    // exception in one draw cannot leave the global render state altered.
                    RenderSystem.setShader(() -> old); RenderSystem.setShaderTexture(0, oldTexture);
                }
            }
            // Sparks outlast the glow, being drawn until age 1.65 seconds, as pass 2 with no glow
            // radius.
            if (age < 1.65F) { if (effect.sparks == null) effect.sparks = uploadSparks(effect);
                LaserRenderLayers.SHADER_BEAM_HALO.setupRenderState();
                try { RenderSystem.defaultBlendFunc();
                    program.getUniform("EffectPass").set(2F);
                    program.getUniform("GlowRadius").set(0F);
                    draw(effect.sparks, model, projection);
                } finally { LaserRenderLayers.SHADER_BEAM_HALO.clearRenderState();
                    RenderSystem.setShader(() -> old); RenderSystem.setShaderTexture(0, oldTexture); }
            }
        }
    }
    private static void draw(VertexBuffer mesh, Matrix4f model, Matrix4f projection) {
        mesh.bind(); try { mesh.drawWithShader(model, projection, program);
        } finally { VertexBuffer.unbind(); }
    }

    private static VertexBuffer uploadSparks(Effect effect) {
        BufferBuilder builder = RenderVersion.beginQuads(DefaultVertexFormat.NEW_ENTITY);
        // Spark groups start at 64, and the group and its seed travel in the UV2 attribute; the
        // four vertices share the spark position and differ only in their UV corner.
        int group = 64; for (float[] spark : effect.fragments.sparks) {
            int seed = DissolveFragments.seed(group);
            for (float[] corner : new float[][] { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } })
                RenderVersion.endVertex(builder.addVertex(spark[0], spark[1], spark[2]).setColor(255, 255, 255, 255)
                        .setUv(corner[0], corner[1]).setUv1(0, 0).setUv2(group, seed)
                        .setNormal(spark[13], spark[14], spark[15]));
            group++;
        }
        return uploadBuffer(builder);
    }

    private static VertexBuffer upload(Part part, DissolveFragments fragments) {
        BufferBuilder builder = RenderVersion.beginQuads(DefaultVertexFormat.NEW_ENTITY);
        // Each quad gets its fragment group from the simulation, and all four of its vertices
        // carry that group and seed in UV2.
        for (float[][] quad : part.quads) { int group = fragments.group(quad), seed = DissolveFragments.seed(group);
            // Vertex arrays hold position at 0 to 2, RGBA colour at 3 to 6, UV at 7 and 8, and
            // normal at 13 to 15.
            for (float[] vertex : quad) RenderVersion.endVertex(builder.addVertex(vertex[0], vertex[1], vertex[2])
                    .setColor((int) vertex[3], (int) vertex[4], (int) vertex[5], (int) vertex[6])
                    .setUv(vertex[7], vertex[8]).setUv1(0, 0).setUv2(group, seed)
                    .setNormal(vertex[13], vertex[14], vertex[15])); }
        return uploadBuffer(builder);
    }

    private static VertexBuffer uploadBuffer(BufferBuilder builder) {
        VertexBuffer mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
        // A failed upload closes the new buffer before rethrowing, and the buffer is always
        // unbound.
        try { mesh.bind(); mesh.upload(builder.buildOrThrow());
        } catch (RuntimeException failure) { mesh.close(); throw failure;
        } finally { VertexBuffer.unbind(); }
        return mesh;
    }
    private DissolveRenderer() {}
}
