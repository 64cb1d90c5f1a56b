/*
 * Draws an excursion funnel field on the GPU using a shader program that arrives through
 * registration, so initialize must run before ready can return true. A single unit mesh is shared
 * per segment count and source flag, and a per-draw transform places it in the world. draw clips
 * the span to 80 blocks either side of the camera along its axis, picks a segment count, fetches
 * or uploads the cached mesh, sets uniforms and issues the draw. A false result tells the caller
 * to draw the field another way. Each vertex carries a kind number in its red colour channel: 0
 * for strands, 4 for the wall, 2 for scattered quads, and 1 and 3 for source-only quads.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import net.draviria.justifylasers.loader.neoforge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelGeometry;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSpan;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FunnelGpuRenderer {
    /**
     * Cache key: meshes differ only by segment count and by whether the source-only quads are
     * included, so spans of any length and radius share meshes.
     */
    private record Key(int segments, boolean source) { }

    /**
     * Set by the registration callback; while it is null, ready() stays false.
     */
    private static EffectProgram program;

    public static void initialize() {
        // Every time a program is delivered, the geometry cache is emptied before the program is
        // swapped in, so meshes are rebuilt after a reload.
        EffectProgram.register("excursion_funnel", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> {
            GpuGeometryCache.clear();
            program = shader;
        });
    }

    /**
     * The GPU path needs both a loaded program and the gpuEffects setting.
     */
    static boolean ready() { return program != null && ClientSettings.get().gpuEffects; }

    static boolean draw(FunnelRenderer.Field f, Vec3 camera, Matrix4f view, GpuBufferSlice projection) {
        FunnelSpan s = f.span();
        // The range is the camera's axial position ±80, clipped to [0, length]; with the camera at
        // axial 10 on a 200-long span, from is 0 and to is 90.
        double from = Math.max(0, s.axial(camera) - 80);
        double to = Math.min(s.length(), s.axial(camera) + 80);
        // When the camera is more than 80 past either end, nothing is drawn, yet true is returned
        // so the caller does not fall back.
        if (to <= from) return true;
        // The source flag is set when the span starts at phase about 0 and the visible range
        // reaches its start, which adds the emitter quads.
        boolean source = s.phase() < 0.0001 && from < 0.001;
        int segments = 32;
        while (segments < (to - from) / 0.22 && segments < 1024) segments *= 2;
        Key key = new Key(segments, source);
        // The size hint for 512 segments is (16384 + 1024) × 30 = 522240; a null mesh returns
        // false so the caller uses the CPU path.
        GpuMesh mesh = GpuGeometryCache.get(key, (segments * 32L + 1024L) * 30L,
                () -> upload(key));
        if (mesh == null) return false;
        Vec3 axis = s.axis(), u = f.u(), v = f.v(), p = s.start().subtract(camera);
        // Matrix4f takes its values column by column, so the columns are u, v, axis and the
        // camera-relative start: mesh x and y lie in the cross-section and z runs along the axis.
        Matrix4f transform = new Matrix4f(
                (float) u.x, (float) u.y, (float) u.z, 0.0F,
                (float) v.x, (float) v.y, (float) v.z, 0.0F,
                (float) axis.x, (float) axis.y, (float) axis.z, 0.0F,
                (float) p.x, (float) p.y, (float) p.z, 1.0F
        );
        program.getUniform("Size").set((float) s.radius(), (float) s.length());
        program.getUniform("Range").set((float) from, (float) (to - from));
        // Ticks are turned into seconds and wrapped at 4096 so the float value keeps precision in
        // long sessions.
        program.getUniform("Time").set(new float[]{(float) ((f.time() / 20.0) % 4096.0)});
        program.getUniform("Travel").set(new float[]{(float) f.travel()});
        program.getUniform("Phase").set(new float[]{(float) s.phase()});
        MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
        // Emitter uniforms are set only when the mesh holds the source quads.
        if (source) emitters(f);
        int rgb = s.color();
        // Unpacks 0xRRGGBB into three floats between 0 and 1.
        program.getUniform("BeamColor").set(
                ((rgb >> 16) & 0xFF) / 255.0F,
                ((rgb >> 8) & 0xFF) / 255.0F,
                (rgb & 0xFF) / 255.0F
        );
        // view is copied before multiplying so the caller's matrix is left unchanged.
        program.draw(mesh, new Matrix4f(view).mul(transform), projection);
        return true;
    }

    private static void emitters(FunnelRenderer.Field f) {
        FunnelSpan s = f.span();
        ClientLevel world = Minecraft.getInstance().level;
        // The block entity is read only from a loaded chunk; otherwise pose stays null and the
        // emitter points are not animated.
        BlockEntity block = world != null && world.hasChunkAt(s.source()) ? world.getBlockEntity(s.source()) : null;
        boolean real = ClientSettings.get().funnelModel == ClientSettings.PortalGunModel.REALISTIC;
        ItemMeshRig.Pose pose = null;
        if (block instanceof FunnelBlockEntity be) {
            // delta is the field's time minus the world animation time at partial tick 0, and a
            // reversed span spins the other way.
            float delta = (float) (f.time() - FunnelAnimation.time(world, 0.0F));
            double seconds = FunnelAnimation.rotation(be, delta, s.reversed() ? -1 : 1);
            pose = ResourceItemMeshes.animatedPose(new ItemStack(be.getBlockState().getBlock()), seconds);
        }
        Quaternionf rotation = new Quaternionf().rotationTo(0, 1, 0,
                (float) s.axis().x, (float) s.axis().y, (float) s.axis().z);
        for (int i = 0; i < 3; i++) {
            Vec3 p;
            String bone;
            // The realistic model uses three fixed block-space points on bones "6", "12" and "20".
            // The other model uses three points 120° apart on a 0.1885 circle at height 0.6580,
            // all on bone "rotor".
            if (real) {
                p = switch (i) {
                    case 0 -> new Vec3(0.7075, 0.7352, 0.8606);
                    case 1 -> new Vec3(0.0839, 0.7351, 0.4995);
                    default -> new Vec3(0.7209, 0.7352, 0.1475);
                };
                bone = switch (i) { case 0 -> "6"; case 1 -> "12"; default -> "20"; };
            } else {
                double a = i * Math.PI * 2.0 / 3.0;
                p = new Vec3(0.5 + Math.sin(a) * 0.1885, 0.6580, 0.5 - Math.cos(a) * 0.1885);
                bone = "rotor";
            }
            if (pose != null) p = pose.point(bone, p);
            // Centres the point on (0.5, 0.38, 0.5) and scales it by the diameter. It then lowers
            // it by 0.2470 plus the outlet offset and rotates it from +Y onto the axis.
            Vector3f model = new Vector3f(
                    (float) ((p.x - 0.5) * s.diameter()),
                    (float) ((p.y - 0.38) * s.diameter() - 0.2470 - (FunnelGeometry.outlet(s.diameter()) - 0.5)),
                    (float) ((p.z - 0.5) * s.diameter())
            );
            rotation.transform(model);
            Vec3 point = new Vec3(model.x, model.y, model.z);
            // Projecting onto u, v and axis gives the emitter in the same frame the draw transform
            // uses.
            program.getUniform("Emitter" + i).set(
                    (float) point.dot(f.u()),
                    (float) point.dot(f.v()),
                    (float) point.dot(s.axis()));
        }
    }

    /**
     * The strand quads come first: 8 strands × segments, with x ±1, y holding the strand index and
     * z spanning one segment. Next is a 24-face unit cylinder from z 0 to 1 that stores its angle
     * in u, then 192 kind-2 quads. Source meshes add one kind-1 quad and 24 kind-3 quads.
     */
    private static GpuMesh upload(Key key) {
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int strand = 0; strand < 8; strand++)
            for (int i = 0; i < key.segments; i++) {
                float z = (float) i / key.segments;
                float end = (float) (i + 1) / key.segments;
                vertex(b, -1, strand, z, -1, z, 0);
                vertex(b, -1, strand, end, -1, end, 0);
                vertex(b, 1, strand, end, 1, end, 0);
                vertex(b, 1, strand, z, 1, z, 0);
            }
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12.0;
            double c = (i + 1) * Math.PI / 12.0;
            vertex(b, (float) Math.cos(a), (float) Math.sin(a), 0, (float) a, 0, 4);
            vertex(b, (float) Math.cos(a), (float) Math.sin(a), 1, (float) a, 1, 4);
            vertex(b, (float) Math.cos(c), (float) Math.sin(c), 1, (float) c, 1, 4);
            vertex(b, (float) Math.cos(c), (float) Math.sin(c), 0, (float) c, 0, 4);
        }
        for (int i = 0; i < 192; i++) quad(b, i / 192.0F, 2);
        if (key.source) {
            quad(b, 0, 1);
            for (int i = 0; i < 24; i++) quad(b, i / 24.0F, 3);
        }
        // The MeshData is closed once GPU upload returns.
        try (MeshData data = b.buildOrThrow()) {
            return GpuMesh.upload(data);
        }
    }

    /**
     * A ±1 square at z = seed, so each quad's seed reaches the shader through its position.
     */
    private static void quad(BufferBuilder b, float seed, int kind) {
        vertex(b, -1, -1, seed, -1, -1, kind);
        vertex(b, 1, -1, seed, 1, -1, kind);
        vertex(b, 1, 1, seed, 1, 1, kind);
        vertex(b, -1, 1, seed, -1, 1, kind);
    }

    private static void vertex(BufferBuilder b, float x, float y, float z, float u, float v, int kind) {
        // Red holds the vertex kind; green and blue are 0 and alpha is 255.
        RenderVersion.endVertex(b.addVertex(x, y, z).setUv(u, v).setColor(kind, 0, 0, 0xFF));
    }

    private FunnelGpuRenderer() { }
}
