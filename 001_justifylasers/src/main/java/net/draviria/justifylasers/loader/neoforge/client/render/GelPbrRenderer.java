/*
 * Turns each chunk's gel paint into a cached Mesh and draws the cached meshes every frame. The
 * cache is a static access-ordered map keyed by packed chunk position, limited by an estimated
 * byte budget and an entry count. Each render() call first resets the cache if the world has
 * changed or shaders are off. It then visits chunks nearest first and rebuilds at most three stale
 * meshes. Each visible mesh is drawn either through GpuModelRenderer or into the layer's vertex
 * buffer, and finally entries for chunks that no longer have paint are dropped.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.gel.GelFace;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.GelNetwork;
import net.draviria.justifylasers.loader.neoforge.gel.GelPaint;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Gel rendering used while a shader pack is active. Each chunk's paint mask is
 * turned into a cached mesh whenever its revision changes; a frame then only
 * draws the cached vertices, either as a GPU model or as entity cutout quads.
 */
public final class GelPbrRenderer {
    /**
     * One drawable polygon: the plane it lies on, the mask rectangle it came from, its outline as
     * interleaved u,v pairs drawn as a fan from the first point, and its RGB colour.
     */
    private record Face(GelFace plane, GelPaintRectangles.Rect rect, float[] outline, int color) {}

    /**
     * A snapshot of one chunk's paint. source and revision let render() tell when it is stale, and
     * key is a fresh identity object, so each rebuilt mesh has its own GPU model handle.
     */
    private static final class Mesh {
        final GelPaint.Chunk source;
        final long revision;
        final Vec3 origin;
        final AABB bounds;
        final List<Face> faces = new ArrayList<>();
        final Object key = new Object();
        final int vertices;
        final int bytes;
        final int light;

        Mesh(long key, GelPaint.Chunk paint, Level level) {
            source = paint;
            revision = paint.revision;
            ChunkPos pos = ChunkPos.unpack(key);
            // The origin is the chunk's minimum block corner at y 0, and vertices are stored
            // relative to it, so drawing only needs a translation by origin minus camera.
            origin = new Vec3(pos.getMinBlockX(), 0, pos.getMinBlockZ());
            AABB bounds = null;
            int skyLight = 0;
            int blockLight = 0;
            int samples = 0;
            for (GelPaint.Coating coating : paint.faces.values()) {
                GelFace plane = coating.face();
                AABB box = plane.bounds();
                // Bounds is the union of all face boxes and is used for frustum culling; with no
                // faces it stays null and becomes a point box at the origin.
                bounds = bounds == null ? box : bounds.minmax(box);
                // Masks and colours pair by index: blue with repulsion, orange with propulsion,
                // white with conversion. Each mask is split into rectangles, and each outline is
                // traced against that mask.
                long[] masks = { coating.blue(), coating.orange(), coating.white() };
                int[] colors = { GelKind.REPULSION.rgb, GelKind.PROPULSION.rgb, GelKind.CONVERSION.rgb };
                for (int i = 0; i < masks.length; i++) {
                    for (GelPaintRectangles.Rect rectangle : GelPaintRectangles.mesh(masks[i])) {
                        faces.add(new Face(plane, rectangle, GelPaintRectangles.outline(rectangle, masks[i]), colors[i]));
                    }
                }
                // Sample light from the block in front of the painted face and
                // average it over all faces of the chunk.
                int light = LightCoordsUtil.getLightCoords(level, plane.pos().relative(plane.side()));
                // Only the sky and block nibbles are summed; for example, two faces with sky light
                // 15 and 10 give a sum of 25.
                skyLight += (light >> 20) & 15;
                blockLight += (light >> 4) & 15;
                samples++;
            }
            this.bounds = bounds == null ? new AABB(origin, origin) : bounds;
            // An outline of n points is a fan of n−2 triangles, which is (n−2)*3 vertices, so a
            // 4-point rectangle costs 6. If the whole chunk needs more than 838860 vertices, every
            // face is reduced.
            if (faces.stream().mapToInt(face -> (face.outline.length / 2 - 2) * 3).sum() > 838860) {
                // Past the vertex budget, replace the outlines with plain
                // rectangles.
                faces.replaceAll(face -> {
                    var rect = face.rect;
                    // The replacement outline is the rectangle's four corners in order, with cell
                    // coordinates divided by 8, so every face then costs exactly 6 vertices.
                    return new Face(face.plane, rect, new float[] {
                        rect.x() / 8f, rect.y() / 8f, (rect.x() + rect.width()) / 8f, rect.y() / 8f,
                        (rect.x() + rect.width()) / 8f, (rect.y() + rect.height()) / 8f, rect.x() / 8f,
                        (rect.y() + rect.height()) / 8f
                    }, face.color);
                });
            }
            vertices = faces.stream().mapToInt(face -> (face.outline.length / 2 - 2) * 3).sum();
            // Estimated at 80 bytes per vertex and used only for the cache budget; a mesh of 1000
            // vertices counts as 80000 bytes.
            bytes = vertices * 80;
            // The rounded averages are packed back into the same bit positions: sky 25 over 2
            // samples is 12.5, which rounds to 13 shifted by 20. Using max(1, samples) avoids
            // division by zero and yields zero light.
            light = (Math.round(skyLight / (float) Math.max(1, samples)) << 20) | (Math.round(blockLight / (float) Math.max(1, samples)) << 4);
        }

        /**
         * Emits every face as fan triangles in origin-relative coordinates under the stack's top
         * pose; the GPU path passes an identity stack and the buffer path passes the
         * camera-translated one.
         */
        void emit(VertexConsumer consumer, PoseStack stack) {
            PoseStack.Pose pose = stack.last();
            for (Face drawn : faces) {
                GelFace plane = drawn.plane;
                Vec3 normal = plane.normal();
                // When u×v points against the normal, the second and third vertices of each
                // triangle are swapped, so the winding still agrees with the normal.
                boolean forward = plane.u().cross(plane.v()).dot(normal) > 0;
                // Transform the face normal with the current pose.
                Vector3f viewNormal = pose.normal().transform(new Vector3f((float) normal.x, (float) normal.y, (float) normal.z)).normalize();
                for (int triangle = 1; triangle < drawn.outline.length / 2 - 1; triangle++) {
                    for (int k = 0; k < 3; k++) {
                        // Vertex 0 is always the fan centre; for triangle 1 of a 4-point outline,
                        // forward gives indices 0,1,2 and otherwise 0,2,1.
                        int index = (k == 0) ? 0 : forward ? k == 1 ? triangle : triangle + 1 : k == 1 ? triangle + 1 : triangle;
                        double u = drawn.outline[index * 2];
                        double v = drawn.outline[index * 2 + 1];
                        // Each vertex is pushed 0.004 along the normal, so the gel lies just in
                        // front of the block face rather than in its plane.
                        Vec3 position = plane.point(u, v).add(normal.scale(0.004)).subtract(origin);
                        RenderVersion.entityVertex(consumer, pose.pose(), (float) position.x, (float) position.y,
                            (float) position.z, 0xff000000 | drawn.color, (float) u, (float) v,
                            OverlayTexture.NO_OVERLAY, light, viewNormal.x, viewNormal.y, viewNormal.z);
                    }
                }
            }
        }

        /**
         * Must be called whenever a mesh leaves the cache, or its GPU model stays held under the
         * key.
         */
        void close() {
            GpuModelRenderer.release(key);
        }
    }

    /**
     * The limit on the sum of Mesh.bytes, 64 MiB; a single mesh larger than this is never cached.
     */
    private static final int BUDGET = 64 * 1024 * 1024;
    /**
     * Access order means get() and put() move an entry to the end, so the iterator's first entry
     * is the least recently used one that eviction removes.
     */
    private static final LinkedHashMap<Long, Mesh> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * The world the cache belongs to, compared by identity.
     */
    private static Object world;
    /**
     * Running sum of Mesh.bytes over CACHE; every put and remove must adjust it.
     */
    private static int bytes;

    /** Active only while a shader pack is in use. */
    public static boolean enabled() {
        return IrisCompatibility.isShaderPackInUse();
    }

    public static boolean realistic() {
        return enabled() && ClientSettings.get().realisticGel;
    }

    /**
     * Closes meshes before dropping them and forgets the world, so the next render() adopts the
     * current one.
     */
    public static void clear() {
        CACHE.values().forEach(Mesh::close);
        CACHE.clear();
        world = null;
        bytes = 0;
    }

    public static void render(LaserRenderFrame context) {
        // Chunk keys from another world would name the wrong chunks, so everything is discarded.
        if (world != context.world()) {
            clear();
            world = context.world();
        }
        if (!enabled()) {
            // Turning shaders off frees the cache once; later frames return early with it empty.
            if (!CACHE.isEmpty()) {
                clear();
            }
            return;
        }
        // Nothing is drawn without consumers or during the shadow pass.
        if (context.consumers() == null || IrisCompatibility.isRenderingShadowPass()) {
            return;
        }
        GelPaint paint = GelNetwork.paint(context.world());
        Vec3 camera = context.camera().position();
        int uploaded = 0;
        // The texture follows the realistic setting each frame, and one layer is shared by all
        // chunks in that frame.
        RenderType layer = SmoothMeshLayer.of(RenderTypes.entityCutout(GameVersion.id("justify_portal_gun",
            "textures/entity/gel_realistic/" + (realistic() ? "splat" : "plain") + ".png")));
        var chunks = new ArrayList<>(paint.chunks().keySet());
        // Sorting by horizontal distance to chunk centres lets the nearest chunks claim the three
        // rebuild slots first.
        chunks.sort(Comparator.comparingDouble(key -> {
            ChunkPos pos = ChunkPos.unpack(key);
            return camera.distanceToSqr((pos.getMinBlockX() + 8), camera.y, (pos.getMinBlockZ() + 8));
        }));
        for (long key : chunks) {
            ChunkPos pos = ChunkPos.unpack(key);
            // Skip chunks whose centre is more than 112 blocks away horizontally.
            if (camera.distanceToSqr((pos.getMinBlockX() + 8), camera.y, (pos.getMinBlockZ() + 8)) > 112 * 112) {
                continue;
            }
            GelPaint.Chunk source = paint.chunk(key);
            if (source.faces.isEmpty()) {
                continue;
            }
            Mesh mesh = CACHE.get(key);
            // A mesh is rebuilt when it is missing, was built from another Chunk object or has an
            // older revision, at most three times per frame. Past that limit, stale meshes keep
            // drawing and missing ones are skipped.
            if ((mesh == null || mesh.source != source || mesh.revision != source.revision) && uploaded < 3) {
                if (mesh != null) {
                    // The old mesh is closed and subtracted before rebuilding, so the budget never
                    // counts both.
                    CACHE.remove(key);
                    bytes -= mesh.bytes;
                    mesh.close();
                }
                mesh = new Mesh(key, source, context.world());
                uploaded++;
                // An oversized mesh is neither cached nor drawn, so it is built again on later
                // frames, using a slot each time.
                if (mesh.bytes > BUDGET) {
                    continue;
                }
                // Evicts least recently used meshes until the new one fits the budget and fewer
                // than 48 remain; at 48 entries one is removed even if the bytes fit. The new mesh
                // is not in the map yet, so it cannot evict itself.
                while (!CACHE.isEmpty() && (bytes + mesh.bytes > BUDGET || CACHE.size() >= 48)) {
                    var oldest = CACHE.values().iterator();
                    Mesh removed = oldest.next();
                    bytes -= removed.bytes;
                    removed.close();
                    oldest.remove();
                }
                CACHE.put(key, mesh);
                bytes += mesh.bytes;
            }
            // With no frustum, culling is skipped; a null mesh here means a rebuild was deferred.
            if (mesh == null || context.frustum() != null && !context.frustum().isVisible(mesh.bounds)) {
                continue;
            }
            PoseStack matrices = context.matrixStack();
            matrices.pushPose();
            try {
                Vec3 offset = mesh.origin.subtract(camera);
                matrices.translate(offset.x, offset.y, offset.z);
                // Prefer the cached GPU model; fall back to emitting the
                // vertices into the layer's buffer.
                Mesh draw = mesh;
                // The copy named draw exists because mesh is reassigned and so cannot be captured.
                // If GPU models are off or draw() returns false, the vertices are written into the
                // layer buffer instead.
                if (!ClientSettings.get().gpuModels || !GpuModelRenderer.draw(mesh.key, mesh.vertices,
                    out -> draw.emit(out, new PoseStack()), matrices, layer, mesh.light,
                    OverlayTexture.NO_OVERLAY, 0xffffff, true, false, true)) {
                    mesh.emit(context.consumers().getBuffer(layer), matrices);
                }
            } finally {
                matrices.popPose();
            }
        }
        // Only chunks absent from the paint map are evicted; chunks that are out of range or empty
        // stay cached.
        CACHE.entrySet().removeIf(entry -> {
            if (!paint.chunks().containsKey(entry.getKey())) {
                bytes -= entry.getValue().bytes;
                entry.getValue().close();
                return true;
            }
            return false;
        });
    }

    private GelPbrRenderer() {}
}
