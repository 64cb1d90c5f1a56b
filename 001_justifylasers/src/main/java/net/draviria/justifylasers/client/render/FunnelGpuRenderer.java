/*
 * Draws a Funnel field with a registered effect program over meshes built once in unit space and
 * cached. initialize registers the program; each time it loads, the callback clears the mesh cache
 * and stores the program, and ready reports whether it is loaded and the gpuEffects setting is on.
 * draw clips the span to a window around the camera, fetches or uploads a mesh keyed by segment
 * count and source flag, and builds a model matrix from the field's basis. It then sets the size,
 * range, time and colour uniforms and draws. For meshes that include the source end, emitters also
 * places three emitter points taken from the funnel block's animated model.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.funnel.FunnelGeometry;
import net.draviria.justifylasers.funnel.FunnelSpan;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws Funnel fields with the GPU effect program over cached unit meshes. */
public final class FunnelGpuRenderer {
    /**
     * Mesh geometry is in unit space, so every field with the same segment count and source flag
     * can share one cached mesh.
     */
    private record Key(int segments, boolean source) {}

    /**
     * Stays null until the program first loads, and ready returns false until then.
     */
    private static EffectProgram program;

    private FunnelGpuRenderer() {
    }

    public static void initialize() {
        EffectProgram.register("excursion_funnel", DefaultVertexFormat.POSITION_TEX_COLOR,
                loaded -> {
                    // Drops meshes uploaded before the reload, so cached meshes always belong to
                    // the current program.
                    GpuGeometryCache.clear();
                    program = loaded;
                });
    }

    static boolean ready() {
        return program != null && ClientSettings.get().gpuEffects;
    }

    /**
     * Returns false only when no mesh is available, which lets the caller fall back to CPU
     * drawing; an empty visible window still returns true.
     */
    static boolean draw(FunnelRenderer.Field field, Vec3 camera, Matrix4f view, GpuBufferSlice projection) {
        FunnelSpan span = field.span();
        // The visible window is the camera's axial position ±80, clamped to [0, length]. For
        // example, a length of 200 with the camera at 150 gives a window from 70 to 200.
        double first = Math.max(0, span.axial(camera) - 80);
        double last = Math.min(span.length(), span.axial(camera) + 80);
        if (last <= first) return true;
        // The source end is drawn only when the span begins at phase zero and the window reaches
        // its start.
        boolean source = span.phase() < 1.0e-4 && first < 1.0e-3;
        int segments = 32;
        while (segments < (last - first) / 0.22 && segments < 1024) segments *= 2;
        Key key = new Key(segments, source);
        // upload runs only on a cache miss; a null result means the mesh is unavailable.
        GpuMesh mesh = GpuGeometryCache.get(key, (segments * 32L + 1024L) * 30L, () -> upload(key));
        if (mesh == null) return false;

        Vec3 x = span.axis();
        Vec3 y = field.u();
        Vec3 z = field.v();
        Vec3 origin = span.start().subtract(camera);
        // JOML's constructor takes columns, so mesh x maps to u, y to v, z to the span axis, and
        // the translation is the span start relative to the camera.
        Matrix4f model = new Matrix4f(
                (float) y.x, (float) y.y, (float) y.z, 0,
                (float) z.x, (float) z.y, (float) z.z, 0,
                (float) x.x, (float) x.y, (float) x.z, 0,
                (float) origin.x, (float) origin.y, (float) origin.z, 1);
        program.getUniform("Size").set((float) span.radius(), (float) span.length());
        program.getUniform("Range").set((float) first, (float) (last - first));
        // Wraps the time term at 4096 so the float keeps its precision.
        program.getUniform("Time").set(new float[]{(float) ((field.time() / 20) % 4096)});
        program.getUniform("Travel").set(new float[]{(float) field.travel()});
        program.getUniform("Phase").set(new float[]{(float) span.phase()});
        MirrorClipPlane.uniform(program.getUniform("ClipPlane"));
        // Emitter uniforms are only needed, and only set, for meshes that include the source end.
        if (source) emitters(field);
        int color = span.color();
        // Unpacks 0xRRGGBB into three 0..1 floats.
        program.getUniform("BeamColor").set(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f,
                (color & 255) / 255f);
        program.draw(mesh, new Matrix4f(view).mul(model), projection);
        return true;
    }

    /**
     * Computes three emitter points in block-model units, moves them into the span's frame, and
     * uploads each one as Emitter0 to Emitter2, expressed along u, v and the axis. When the funnel
     * block entity is not loaded, pose stays null and the unanimated points are used.
     */
    private static void emitters(FunnelRenderer.Field field) {
        FunnelSpan span = field.span();
        ClientLevel level = Minecraft.getInstance().level;
        FunnelBlockEntity funnel = level != null && level.hasChunkAt(span.source())
                ? level.getBlockEntity(span.source()) instanceof FunnelBlockEntity entity ? entity : null : null;
        boolean realistic = ClientSettings.get().funnelModel == ClientSettings.PortalGunModel.REALISTIC;
        ItemMeshRig.Pose pose = null;
        if (funnel != null) {
            // The difference between the field time and the level time at zero tick delta gives
            // the partial tick for the animation.
            float partial = (float) (field.time() - FunnelAnimation.time(level, 0));
            double rotation = FunnelAnimation.rotation(funnel, partial, span.reversed() ? -1 : 1);
            pose = ResourceItemMeshes.animatedPose(new ItemStack(funnel.getBlockState().getBlock()), rotation);
        }
        // Rotates the model's +Y onto the span axis, so the block's up direction follows the beam.
        Quaternionf sourceOrientation = new Quaternionf().rotationTo(0, 1, 0,
                (float) span.axis().x, (float) span.axis().y, (float) span.axis().z);
        for (int index = 0; index < 3; index++) {
            Vec3 point;
            String node;
            if (realistic) {
                point = switch (index) {
                    case 0 -> new Vec3(0.70750, 0.73520, 0.86060);
                    case 1 -> new Vec3(0.08390, 0.73510, 0.49950);
                    default -> new Vec3(0.72090, 0.73520, 0.14750);
                };
                node = switch (index) {
                    case 0 -> "6";
                    case 1 -> "12";
                    default -> "20";
                };
            } else {
                // Spaces the three points 120° apart on a 0.1885 circle at height 0.658.
                double angle = index * Math.PI * 2 / 3;
                point = new Vec3(0.5 + Math.sin(angle) * 0.1885, 0.658,
                        0.5 - Math.cos(angle) * 0.1885);
                node = "rotor";
            }
            if (pose != null) point = pose.point(node, point);
            // Centres x and z on 0.5 and y on the model pivot, scales by the span diameter, then
            // shifts y by the model offset minus the outlet height.
            Vector3f source = new Vector3f(
                    (float) ((point.x - 0.5) * span.diameter()),
                    (float) ((point.y - FunnelGeometry.MODEL_PIVOT) * span.diameter()
                            + FunnelGeometry.MODEL_OFFSET
                            - (FunnelGeometry.outlet(span.diameter()) - 0.5)),
                    (float) ((point.z - 0.5) * span.diameter()));
            sourceOrientation.transform(source);
            Vec3 rotated = new Vec3(source.x, source.y, source.z);
            // Dotting with u, v and the axis expresses the point in the same basis as the mesh's
            // model matrix.
            program.getUniform("Emitter" + index).set((float) rotated.dot(field.u()),
                    (float) rotated.dot(field.v()), (float) rotated.dot(span.axis()));
        }
    }

    /**
     * Packs each vertex's surface id into its red colour channel. Id 0 is eight strand strips, id
     * 4 is a 24-facet cylinder, and id 2 is 192 cross-section quads. Source meshes also get one id
     * 1 quad at z 0 and 24 id 3 quads.
     */
    private static GpuMesh upload(Key key) {
        BufferBuilder builder = RenderVersion.beginQuads(DefaultVertexFormat.POSITION_TEX_COLOR);
        // Each strip keeps its strand index in y and its fraction of the length in both z and v,
        // with x and u at ±1.
        for (int strand = 0; strand < 8; strand++) for (int slice = 0; slice < key.segments; slice++) {
            float a = (float) slice / key.segments;
            float b = (float) (slice + 1) / key.segments;
            vertex(builder, -1, strand, a, -1, a, 0);
            vertex(builder, -1, strand, b, -1, b, 0);
            vertex(builder, 1, strand, b, 1, b, 0);
            vertex(builder, 1, strand, a, 1, a, 0);
        }
        for (int facet = 0; facet < 24; facet++) {
            double a = facet * Math.PI / 12;
            double b = (facet + 1) * Math.PI / 12;
            // u carries the facet angle in radians, and z and v run from 0 to 1.
            vertex(builder, (float) Math.cos(a), (float) Math.sin(a), 0, (float) a, 0, 4);
            vertex(builder, (float) Math.cos(a), (float) Math.sin(a), 1, (float) a, 1, 4);
            vertex(builder, (float) Math.cos(b), (float) Math.sin(b), 1, (float) b, 1, 4);
            vertex(builder, (float) Math.cos(b), (float) Math.sin(b), 0, (float) b, 0, 4);
        }
        for (int rib = 0; rib < 192; rib++) quad(builder, rib / 192f, 2);
        if (key.source) {
            quad(builder, 0, 1);
            for (int port = 0; port < 24; port++) quad(builder, port / 24f, 3);
        }
        // The try block closes the MeshData once GpuMesh has uploaded it.
        try (MeshData data = builder.buildOrThrow()) {
            return GpuMesh.upload(data);
        }
    }

    /**
     * Emits a -1..1 square at depth n, with uv equal to its x and y.
     */
    private static void quad(BufferBuilder builder, float n, int surface) {
        vertex(builder, -1, -1, n, -1, -1, surface);
        vertex(builder, 1, -1, n, 1, -1, surface);
        vertex(builder, 1, 1, n, 1, 1, surface);
        vertex(builder, -1, 1, n, -1, 1, surface);
    }

    private static void vertex(BufferBuilder builder, float x, float y, float z, float u, float v, int surface) {
        RenderVersion.endVertex(builder.addVertex(x, y, z).setUv(u, v).setColor(surface, 0, 0, 255));
    }
}
