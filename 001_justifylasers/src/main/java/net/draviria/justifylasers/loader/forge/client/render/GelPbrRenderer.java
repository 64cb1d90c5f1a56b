/*
 * Draws painted gel surfaces as per-chunk meshes, but only while a shader pack is in use. Built
 * meshes are cached in an access-ordered map that is held under a byte budget and an entry cap.
 * render() resets the cache when the world changes and visits painted chunks nearest first. Each
 * frame it rebuilds at most three stale meshes, evicts the least recently used ones, and draws
 * each visible mesh through GpuModelRenderer or by emitting vertices directly. Each Mesh turns a
 * face's paint masks into outlined rectangles, averages light over its faces, and emits each
 * outline as a triangle fan.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.gel.GelFace;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.GelNetwork;
import net.draviria.justifylasers.loader.forge.gel.GelPaint;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GelPbrRenderer {
    /**
     * Compared against Mesh.bytes, which estimates 80 bytes per emitted vertex.
     */
    private static final int BUDGET = 64 * 1024 * 1024;

    /**
     * Access order is on, so iteration begins at the least recently read or inserted mesh, which
     * is the one the eviction loop removes first.
     */
    private static final LinkedHashMap<Long, Mesh> CACHE = new LinkedHashMap<>(32, .75f, true);
    private static Object world;
    private static int bytes;

    public static boolean enabled() {
        return IrisCompatibility.isShaderPackInUse();
    }

    public static boolean realistic() {
        return enabled() && ClientSettings.get().realisticGel;
    }

    public static void clear() {
        CACHE.values().forEach(Mesh::close);
        CACHE.clear();
        world = null;
        bytes = 0;
    }

    public static void render(LaserRenderFrame context) {
        // Worlds are compared by identity; clear() runs before the assignment because clear() also
        // nulls world.
        if (world != context.world()) {
            clear();
            world = context.world();
        }

        // With no shader pack, cached meshes are dropped at once instead of waiting for eviction.
        if (!enabled()) {
            if (!CACHE.isEmpty()) clear();
            return;
        }
        // Nothing is drawn without a buffer source or while the shadow pass is rendering.
        if (context.consumers() == null || IrisCompatibility.isRenderingShadowPass()) return;

        var data = GelNetwork.paint(context.world());
        var camera = context.camera().getPosition();
        int uploaded = 0;
        var layer = SmoothMeshLayer.of(RenderType.entityCutoutNoCull(GameVersion.id(
                "justify_portal_gun", "textures/entity/gel_realistic/" + (realistic() ? "splat" : "plain") + ".png")));
        var keys = new ArrayList<>(data.chunks().keySet());
        // Sorting by horizontal distance to each chunk centre (min corner + 8), with the camera's
        // own y, means the three rebuilds allowed per frame go to the nearest chunks first.
        keys.sort(Comparator.comparingDouble(key -> {
            var pos = new ChunkPos(key);
            return camera.distanceToSqr(pos.getMinBlockX() + 8, camera.y, pos.getMinBlockZ() + 8);
        }));
        for (long key : keys) {
            var pos = new ChunkPos(key);
            // The 112-block radius is horizontal only; a chunk whose centre is 120 blocks away is
            // neither built nor drawn, though its cached mesh stays.
            if (camera.distanceToSqr(pos.getMinBlockX() + 8, camera.y, pos.getMinBlockZ() + 8) > 112D * 112D)
                continue;
            var source = data.chunk(key);
            if (source.faces.isEmpty())
                continue;
            var mesh = CACHE.get(key);
            // A rebuild happens when the mesh is missing, its paint chunk object was replaced, or
            // the revision moved. After three builds in this frame, a stale mesh is still drawn as
            // is, and a missing one is skipped below.
            if ((mesh == null || mesh.source != source || mesh.revision != source.revision) && uploaded < 3) {
                if (mesh != null) {
                    CACHE.remove(key);
                    bytes -= mesh.bytes;
                    mesh.close();
                }
                mesh = new Mesh(key, source, context.world());
                uploaded++;
                // A single mesh over the whole budget is neither cached nor drawn, but it still
                // uses one of the frame's three builds.
                if (mesh.bytes > BUDGET)
                    continue;
                // Evicts oldest entries until the new mesh fits both the byte budget and the
                // 48-entry cap; the isEmpty check ends the loop once nothing is left.
                while (!CACHE.isEmpty() && (bytes + mesh.bytes > BUDGET || CACHE.size() >= 48)) {
                    var it = CACHE.values().iterator();
                    var old = it.next();
                    bytes -= old.bytes;
                    old.close();
                    it.remove();
                }
                CACHE.put(key, mesh);
                bytes += mesh.bytes;
            }
            if (mesh == null || (context.frustum() != null && !context.frustum().isVisible(mesh.bounds)))
                continue;
            var matrices = context.matrixStack();
            matrices.pushPose();
            try {
                // Vertices are stored relative to the chunk's min corner, so only origin minus
                // camera is applied here.
                var v = mesh.origin.subtract(camera);
                matrices.translate(v.x, v.y, v.z);
                var draw = mesh;
                // Falls back to emitting into the buffer source when GPU models are off or the GPU
                // draw reports failure. The GPU path gets an identity PoseStack for building
                // because the real transform is passed separately.
                if (!ClientSettings.get().gpuModels
                        || !GpuModelRenderer.draw(mesh.key, mesh.vertices, buffer -> draw.emit(buffer, new PoseStack()), matrices,
                                layer, mesh.light, OverlayTexture.NO_OVERLAY, 0xffffff, true, false, true)) {
                    mesh.emit(context.consumers().getBuffer(layer), matrices);
                }
            } finally {
                matrices.popPose();
            }
        }
        // Frees meshes for chunks that no longer have paint, whether or not they were in range
        // this frame.
        CACHE.entrySet().removeIf(entry -> {
            if (!data.chunks().containsKey(entry.getKey())) {
                bytes -= entry.getValue().bytes;
                entry.getValue().close();
                return true;
            }
            return false;
        });
    }

    /**
     * One rectangle of one gel colour on one face; outline holds (u, v) pairs that emit() joins as
     * a fan from the first point.
     */
    private record Face(GelFace plane, GelPaintRectangles.Rect rect, float[] outline, int color) {
    }

    private static final class Mesh {
        final GelPaint.Chunk source;
        final Vec3 origin;
        final List<Face> faces = new ArrayList<>();
        final Object key = new Object();
        final int bytes;
        final int light;
        final int vertices;
        final long revision;
        final AABB bounds;

        Mesh(long chunk, GelPaint.Chunk source, Level world) {
            this.source = source;
            this.revision = source.revision;
            ChunkPos pos = new ChunkPos(chunk);
            this.origin = new Vec3(pos.getMinBlockX(), 0, pos.getMinBlockZ());
            int sky = 0;
            int block = 0;
            int count = 0;
            AABB bounds = null;
            for (GelPaint.Coating coat: source.faces.values()) {
                GelFace face = coat.face();
                AABB b = face.bounds();
                bounds = bounds == null ? b : bounds.minmax(b);
                // Masks and colours pair up by index: blue with REPULSION, orange with PROPULSION,
                // white with CONVERSION.
                long[] masks = {coat.blue(), coat.orange(), coat.white()};
                int[] colors = {GelKind.REPULSION.rgb, GelKind.PROPULSION.rgb, GelKind.CONVERSION.rgb};
                for (int i = 0; i < masks.length; i++) {
                    for (GelPaintRectangles.Rect rect: GelPaintRectangles.mesh(masks[i])) {
                        faces.add(new Face(face, rect, GelPaintRectangles.outline(rect, masks[i]), colors[i]));
                    }
                }
                // Light is sampled in the block in front of the painted side. Sky level sits in
                // bits 20-23 and block level in bits 4-7, summed here for the average below.
                int light = LevelRenderer.getLightColor(world, face.pos().relative(face.side()));
                sky += light >> 20 & 15;
                block += light >> 4 & 15;
                count++;
            }
            // With no faces, the bounds collapse to a point at the origin.
            this.bounds = bounds == null ? new AABB(origin, origin) : bounds;
            // Too many outline vertices: fall back to plain rectangles.
            if (faces.stream().mapToInt(face -> (face.outline.length / 2 - 2) * 3).sum() > 838_860) {
                faces.replaceAll(face -> new Face(face.plane, face.rect, new float[] {
                        face.rect.x() / 8f, face.rect.y() / 8f,
                        (face.rect.x() + face.rect.width()) / 8f, face.rect.y() / 8f,
                        (face.rect.x() + face.rect.width()) / 8f, (face.rect.y() + face.rect.height()) / 8f,
                        face.rect.x() / 8f, (face.rect.y() + face.rect.height()) / 8f
                }, face.color));
            }
            this.vertices = faces.stream().mapToInt(face -> (face.outline.length / 2 - 2) * 3).sum();
            this.bytes = vertices * 80;
            // Rounded averages of the summed levels; Math.max keeps a face count of zero from
            // dividing by zero, which gives a light of 0.
            this.light = Math.round((float) sky / Math.max(1, count)) << 20
                    | Math.round((float) block / Math.max(1, count)) << 4;
        }

        void emit(VertexConsumer out, PoseStack matrices) {
            var matrix = matrices.last();
            for (Face quad: faces) {
                var f = quad.plane;
                Vec3 n = f.normal();
                // When u×v points against the normal, the fan order is swapped below so every
                // triangle still winds toward the normal.
                boolean forward = f.u().cross(f.v()).dot(n) > 0;
                Vector3f normal =
                        matrix.normal().transform(new Vector3f((float) n.x, (float) n.y, (float) n.z)).normalize();
                for (int triangle = 1; triangle < quad.outline.length / 2 - 1; triangle++) {
                    for (int k = 0; k < 3; k++) {
                        int i = k == 0 ? 0 : forward ? (k == 1 ? triangle : triangle + 1) : (k == 1 ? triangle + 1 : triangle);
                        double u = quad.outline[i * 2], v = quad.outline[i * 2 + 1];
                        // The 0.004 push along the normal lifts the gel off the block surface it
                        // covers; subtracting origin matches the translation applied in render().
                        Vec3 p = f.point(u, v).add(n.scale(0.004)).subtract(origin);
                        // Alpha is forced to opaque; only the RGB of the gel colour is used.
                        RenderVersion.entityVertex(out, matrix.pose(), (float) p.x, (float) p.y, (float) p.z, 0xff000000 | quad.color,
                                (float) u, (float) v, OverlayTexture.NO_OVERLAY, light, normal.x, normal.y, normal.z);
                    }
                }
            }
        }

        /**
         * Only the GPU-side model keyed by this mesh is released; the face data stays in the
         * object.
         */
        void close() {
            GpuModelRenderer.release(key);
        }
    }

    private GelPbrRenderer() {
    }
}
