/*
 * Draws excursion-funnel beams with a custom shader over a cached static mesh. initialize
 * registers the shader and stores it in program, and ready reports whether that program is loaded
 * and gpuEffects is on. draw picks a mesh size for the part of the span near the camera, then gets
 * that mesh from GpuGeometryCache, which calls upload to build it when it is absent. It then sets
 * the uniforms and issues one draw. The mesh holds nothing tied to one span: radius, length,
 * window, time, phase, colour and emitter points reach the shader as uniforms, and u, v and the
 * axis arrive in a model matrix.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;

import net.draviria.justifylasers.loader.forge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.funnel.FunnelGeometry;
import net.draviria.justifylasers.loader.forge.funnel.FunnelSpan;
import net.draviria.justifylasers.loader.forge.platform.ClientPlatform;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class FunnelGpuRenderer {
    /**
     * Null until the shader callback runs, and draw uses it without a check; FunnelRenderer calls
     * ready before draw.
     */
    private static ShaderInstance program;

    /**
     * Cache key for a mesh: segments is a power of two from 32 to 1024, and source adds the
     * emitter quads, so at most twelve distinct meshes can exist.
     */
    private record Key(int segments, boolean source) {
    }

    public static void initialize() {
        // Each delivered shader clears the cached meshes before it is stored, so later draws build
        // their meshes again against it.
        ClientPlatform.registerShader("excursion_funnel", DefaultVertexFormat.POSITION_TEX_COLOR, shader -> {
            GpuGeometryCache.clear();
            program = shader;
        });
    }

    static boolean ready() { return program != null && ClientSettings.get().gpuEffects; }

    /**
     * Returns true when the field was handled, including when nothing lies in range. It returns
     * false only when no mesh could be obtained, and FunnelRenderer then draws the field on its
     * CPU path.
     */
    static boolean draw(FunnelRenderer.Field f, Vec3 camera, Matrix4f view, Matrix4f projection) {
        FunnelSpan s = f.span();
        // The window reaches 80 units either side of the camera's axial position and is clamped to
        // the span; axial 10 on a span of length 200 gives 0 to 90.
        double from = Math.max(0, s.axial(camera) - 80.0);
        double to = Math.min(s.length(), s.axial(camera) + 80.0);
        if (to <= from) {
            return true;
        }
        // Emitter geometry is used only when the window reaches the span's start and the phase is
        // zero.
        boolean source = s.phase() < 0.0001 && from < 0.001;
        // Doubles until there is about one segment per 0.22 units of window, capped at 1024. A
        // 90-unit window needs 409.1, so 32 grows to 512; a 160-unit window reaches 1024.
        int segments = 32;
        while (segments < (to - from) / 0.22 && segments < 1024) {
            segments *= 2;
        }
        Key key = new Key(segments, source);
        // The size hint counts 32 vertices per segment (one quad for each of the eight strands),
        // plus 1024 covering the fixed vertices, which number at most 964, times 30.
        VertexBuffer mesh = GpuGeometryCache.get(key, (segments * 32L + 1024L) * 30, () -> upload(key));
        if (mesh == null) {
            return false;
        }
        Vec3 axis = s.axis();
        Vec3 u = f.u();
        Vec3 v = f.v();
        Vec3 p = s.start().subtract(camera);
        // JOML reads these values column by column, so mesh x, y and z map onto u, v and the axis.
        // The translation is the span start relative to the camera, and view is multiplied in
        // front of it below.
        Matrix4f transform = new Matrix4f(
            (float) u.x, (float) u.y, (float) u.z, 0,
            (float) v.x, (float) v.y, (float) v.z, 0,
            (float) axis.x, (float) axis.y, (float) axis.z, 0,
            (float) p.x, (float) p.y, (float) p.z, 1);
        program.getUniform("Size").set((float) s.radius(), (float) s.length());
        program.getUniform("Range").set((float) from, (float) (to - from));
        // Divided by 20 and wrapped at 4096 so the float passed to the shader keeps its precision
        // as time grows.
        program.getUniform("Time").set((float) ((f.time() / 20.0) % 4096.0));
        program.getUniform("Travel").set((float) f.travel());
        program.getUniform("Phase").set((float) s.phase());
        MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
        if (source) {
            emitters(f);
        }
        int rgb = s.color();
        // Unpacks 0xRRGGBB into floats from 0 to 1; 0x3366FF gives 0.2, 0.4 and 1.0.
        program.getUniform("BeamColor").set(((rgb >> 16) & 255) / 255.0F, ((rgb >> 8) & 255) / 255.0F, (rgb & 255) / 255.0F);
        mesh.bind();
        // Unbinding in finally means a failed draw does not leave this buffer bound.
        try {
            mesh.drawWithShader(new Matrix4f(view).mul(transform), projection, program);
        } finally {
            VertexBuffer.unbind();
        }
        return true;
    }

    /**
     * Sets the Emitter0 to Emitter2 uniforms to three points on the funnel block's model. When the
     * source block entity is loaded, the points follow its current animation pose. They are then
     * expressed in the same u, v and axis frame the mesh uses.
     */
    private static void emitters(FunnelRenderer.Field f) {
        FunnelSpan s = f.span();
        ClientLevel world = Minecraft.getInstance().level;
        // Without a loaded chunk or a FunnelBlockEntity at the source, pose stays null and the
        // rest points are used unposed.
        BlockEntity block = world == null || !world.hasChunkAt(s.source())
            ? null : world.getBlockEntity(s.source());
        boolean real = ClientSettings.get().funnelModel
            == ClientSettings.PortalGunModel.REALISTIC;
        ItemMeshRig.Pose pose = null;
        if (block instanceof FunnelBlockEntity be) {
            float delta = (float) (f.time() - FunnelAnimation.time(world, 0));
            // The reversed flag flips the sign passed to the rotation, so the animation turns the
            // other way.
            double seconds = FunnelAnimation.rotation(be, delta, s.reversed() ? -1 : 1);
            pose = ResourceItemMeshes.animatedPose(
                new ItemStack(be.getBlockState().getBlock()), seconds);
        }
        Quaternionf rotation = new Quaternionf().rotationTo(0, 1, 0,
            (float) s.axis().x, (float) s.axis().y, (float) s.axis().z);
        for (int i = 0; i < 3; i++) {
            Vec3 p;
            String bone;
            // The realistic model uses three fixed points tied to its own bones. Otherwise the
            // points sit 120 degrees apart on a 0.1885 circle around the block centre; i = 1 gives
            // about (0.6632, 0.658, 0.5943).
            if (real) {
                p = switch (i) {
                    case 0 -> new Vec3(0.7075, 0.7352, 0.8606);
                    case 1 -> new Vec3(0.0839, 0.7351, 0.4995);
                    default -> new Vec3(0.7209, 0.7352, 0.1475);
                };
                bone = switch (i) { case 0 -> "6"; case 1 -> "12"; default -> "20"; };
            } else {
                double a = i * Math.PI * 2.0 / 3.0;
                p = new Vec3(0.5 + 0.1885 * Math.sin(a), 0.658, 0.5 - 0.1885 * Math.cos(a));
                bone = "rotor";
            }
            if (pose != null) {
                p = pose.point(bone, p);
            }
            // Block-space points are centred (0.5 on x and z, 0.38 on y) and scaled by the
            // diameter. They are then lowered by 0.247 plus the amount by which the outlet exceeds
            // 0.5.
            Vector3f model = new Vector3f(
                (float) ((p.x - 0.5) * s.diameter()),
                (float) ((p.y - 0.38) * s.diameter()
                    - 0.247 - (FunnelGeometry.outlet(s.diameter()) - 0.5)),
                (float) ((p.z - 0.5) * s.diameter()));
            // The points are given with the block pointing along +Y, so this turns +Y onto the
            // span axis before the point is projected onto u, v and the axis.
            rotation.transform(model);
            Vec3 point = new Vec3(model.x, model.y, model.z);
            program.getUniform("Emitter" + i).set((float) point.dot(f.u()),
                (float) point.dot(f.v()), (float) point.dot(s.axis()));
        }
    }

    /**
     * Builds one static quad mesh whose red vertex channel carries a kind tag for the shader. Kind
     * 0 is eight strand ribbons split into segments along z from 0 to 1, kind 4 a 24-sided unit
     * tube, and kind 2 192 quads seeded by i / 192. When source is set, one kind 1 quad and 24
     * kind 3 quads are added.
     */
    private static VertexBuffer upload(Key key) {
        BufferBuilder b = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int strand = 0; strand < 8; strand++) {
            for (int i = 0; i < key.segments(); i++) {
                float z = (float) i / key.segments();
                float end = (float) (i + 1) / key.segments();
                vertex(b, -1, strand, z, -1, z, 0);
                vertex(b, -1, strand, end, -1, end, 0);
                vertex(b, 1, strand, end, 1, end, 0);
                vertex(b, 1, strand, z, 1, z, 0);
            }
        }
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12.0;
            double c = (i + 1) * Math.PI / 12.0;
            vertex(b, (float) Math.cos(a), (float) Math.sin(a), 0, (float) a, 0, 4);
            vertex(b, (float) Math.cos(a), (float) Math.sin(a), 1, (float) a, 1, 4);
            vertex(b, (float) Math.cos(c), (float) Math.sin(c), 1, (float) c, 1, 4);
            vertex(b, (float) Math.cos(c), (float) Math.sin(c), 0, (float) c, 0, 4);
        }
        for (int i = 0; i < 192; i++) {
            quad(b, i / 192.0F, 2);
        }
        if (key.source()) {
            quad(b, 0, 1);
            for (int i = 0; i < 24; i++) {
                quad(b, i / 24.0F, 3);
            }
        }
        VertexBuffer gpu = new VertexBuffer(VertexBuffer.Usage.STATIC);
        try {
            gpu.bind();
            gpu.upload(b.buildOrThrow());
        } catch (RuntimeException failure) {
            gpu.close();
            throw failure;
        } finally {
            VertexBuffer.unbind();
        }
        return gpu;
    }

    /**
     * A square from -1 to 1 in x and y at depth seed, with UVs equal to its corner coordinates.
     */
    private static void quad(BufferBuilder b, float seed, int kind) {
        vertex(b, -1, -1, seed, -1, -1, kind);
        vertex(b, 1, -1, seed, 1, -1, kind);
        vertex(b, 1, 1, seed, 1, 1, kind);
        vertex(b, -1, 1, seed, -1, 1, kind);
    }

    private static void vertex(BufferBuilder b, float x, float y, float z,
                               float u, float v, int kind) {
        // kind goes into red, with green and blue 0 and alpha 255.
        RenderVersion.endVertex(b.addVertex(x, y, z).setUv(u, v).setColor(kind, 0, 0, 255));
    }

    private FunnelGpuRenderer() {
    }
}
