/*
 * Builds static optical-component models out of quads and draws them each frame. Most Builder
 * methods lay out shapes in pixel units (sixteenths of a block) and texture each quad through the
 * kind's atlas. They store Faces scaled to block units, and build() hands them to the constructor.
 * The constructor bakes every Face once into flat float arrays and splits them into opaque,
 * glowing and translucent lists. render() draws the opaque list with the base texture, the glowing
 * list only when active, and the translucent list through a lens layer outside the shadow pass.
 * Each batch goes either to a GPU model path or straight into a vertex buffer, as quads or, under
 * a shader pack, as triangles.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;

import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;

final class OpticalComponentMesh {
    /**
     * Atlas key used at render time to look up the "base" texture and the "glow" or "indicator"
     * mask textures.
     */
    private final String kind;
    /**
     * Unbaked faces in block units, kept so Builder.add can copy this mesh into another one under
     * a rotation.
     */
    private final List<Face> faces;
    /**
     * Opaque faces (alpha 255), baked with no offset and drawn with the base texture.
     */
    private final List<DrawFace> solidFaces;
    /**
     * Extra copies of opaque glowing faces, pushed 0.00035 blocks out along their normals so the
     * mask layer sits just in front of the matching solid face.
     */
    private final List<DrawFace> glowFaces;
    /**
     * Faces with alpha below 255; these never get a glow copy.
     */
    private final List<DrawFace> glassFaces;

    /** A surface in block units: four vertices in matching texture and normal order. */
    record Face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 normal, ComponentAtlas.Uv ua, ComponentAtlas.Uv ub,
                ComponentAtlas.Uv uc, ComponentAtlas.Uv ud, boolean glowing, int alpha, Vec3[] normals) {
        /**
         * Gives all four vertices the flat face normal; profile() instead supplies its own
         * per-vertex normals through the canonical constructor.
         */
        Face(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 normal, ComponentAtlas.Uv ua, ComponentAtlas.Uv ub,
             ComponentAtlas.Uv uc, ComponentAtlas.Uv ud, boolean glowing, int alpha) {
            this(a, b, c, d, normal, ua, ub, uc, ud, glowing, alpha,
                    new Vec3[] {normal, normal, normal, normal});
        }
    }

    /**
     * A baked face holds 32 floats, eight per vertex as x, y, z, u, v, nx, ny, nz. triangles
     * indexes those four vertices and holds six, three or zero entries.
     */
    private record DrawFace(float[] vertices, int[] triangles, int alpha) {
    }

    /**
     * Identity key handed to GpuModelRenderer.draw for the opaque batch; each mesh instance has
     * its own key, and glowKey does the same for the glow batch.
     */
    private final Object solidKey = new Object();

    private final Object glowKey = new Object();

    OpticalComponentMesh(String kind, List<Face> faces) {
        this.kind = kind;
        this.faces = List.copyOf(faces);
        ArrayList<DrawFace> solid = new ArrayList<>();
        ArrayList<DrawFace> glow = new ArrayList<>();
        ArrayList<DrawFace> glass = new ArrayList<>();
        // Each face lands in exactly one of solid or glass by alpha. An opaque glowing face also
        // gets an offset copy in glow, while a translucent glowing face gets none.
        for (Face face : faces) {
            (face.alpha < 255 ? glass : solid).add(bake(face, 0.0));
            if (face.glowing && face.alpha == 255) {
                glow.add(bake(face, 0.00035));
            }
        }
        solidFaces = List.copyOf(solid);
        glowFaces = List.copyOf(glow);
        glassFaces = List.copyOf(glass);
    }

    List<Face> faces() {
        return faces;
    }

    /**
     * light is a packed lightmap value. rgb tints only the glow batch, because the solid and glass
     * batches pass white (0xFFFFFF).
     */
    void render(PoseStack matrices, ModelDrawSource consumers, int light, int rgb, boolean active,
            boolean emission) {
        drawBatch(solidKey, solidFaces, matrices, consumers,
                RenderTypes.entitySolid(ComponentAtlas.texture(kind, "base")), light, 0xFFFFFF, false);
        if (active) {
            // The "glow" mask is used only when emission is on and a shader pack is active; every
            // other case uses "indicator". With emission on, the mask is lit at 0xF000F0 (full
            // block and sky light) instead of the world light.
            String mask = emission && IrisCompatibility.isShaderPackInUse() ? "glow" : "indicator";
            drawBatch(glowKey, glowFaces, matrices, consumers,
                    RenderTypes.entityCutoutCull(ComponentAtlas.texture(kind, mask)),
                    emission ? 0xF000F0 : light, rgb, true);
        }
        // Glass is skipped entirely in the shadow pass. When drawn, it always goes straight to the
        // buffer as quads and never takes the GPU or triangle path.
        if (!IrisCompatibility.isRenderingShadowPass() && !glassFaces.isEmpty()) {
            VertexConsumer glass = consumers.getBuffer(
                    LaserCrystalModel.EmissiveLayers.lens(ComponentAtlas.texture(kind, "base")));
            draw(glassFaces, matrices, glass, light, 0xFFFFFF, false);
        }
    }

    private static void drawBatch(Object key, List<DrawFace> faces, PoseStack matrices,
            ModelDrawSource consumers, RenderType layer, int light, int rgb, boolean cutout) {
        // Triangle mode applies only with a shader pack and outside dissolve capture and portal
        // half rendering. In that mode the layer is wrapped by SmoothMeshLayer and each face emits
        // its baked triangle list.
        boolean triangles = IrisCompatibility.isShaderPackInUse() && !DissolveRenderer.capturing()
                && !PortalEntityRenderer.renderingHalf();
        if (triangles) {
            layer = SmoothMeshLayer.of(layer);
        }
        // Vertex count matches what draw emits: a full face counts 6 in triangle mode against 4 as
        // a quad, and a bevel cap face counts 3, so ten full faces give 60 or 40.
        int count = triangles
                ? faces.stream().mapToInt(f -> f.triangles.length).sum()
                : faces.size() * 4;
        // When the GPU setting is on and GpuModelRenderer.draw returns true, the batch is done.
        // Its callback writes geometry under an identity pose, full-bright and white, while the
        // real pose, light and tint are passed alongside. Otherwise the faces are written to the
        // regular buffer with the live pose.
        if (ClientSettings.get().gpuModels && GpuModelRenderer.draw(key, count,
                buffer -> draw(faces, new PoseStack(), buffer, 0xF000F0, 0xFFFFFF, triangles), matrices,
                layer, light, OverlayTexture.NO_OVERLAY, rgb, cutout, false, triangles)) {
            return;
        }
        draw(faces, matrices, consumers.getBuffer(layer), light, rgb, triangles);
    }

    /**
     * Quad-mode index order: all four vertices of every face, including faces whose triangle list
     * is empty.
     */
    private static final int[] QUAD = {0, 1, 2, 3};

    private static void draw(List<DrawFace> faces, PoseStack matrices, VertexConsumer buffer,
            int light, int rgb, boolean triangles) {
        PoseStack.Pose entry = matrices.last();
        Matrix3f normal = entry.normal();
        for (DrawFace f : faces) {
            // Face alpha becomes the top byte and only the low 24 bits of rgb are kept; for
            // example, alpha 128 with rgb 0xFF8000 gives 0x80FF8000.
            int argb = (f.alpha << 24) | (rgb & 0xFFFFFF);
            float[] v = f.vertices;
            for (int index : triangles ? f.triangles : QUAD) {
                // Stride of eight floats per vertex, matching the layout written by bake.
                int i = index * 8;
                // Rotates the stored normal by the pose's normal matrix. JOML's mCR is column C,
                // row R, so this computes M·n, while the position goes to entityVertex together
                // with the pose matrix.
                float nx = normal.m00() * v[i + 5] + normal.m10() * v[i + 6] + normal.m20() * v[i + 7];
                float ny = normal.m01() * v[i + 5] + normal.m11() * v[i + 6] + normal.m21() * v[i + 7];
                float nz = normal.m02() * v[i + 5] + normal.m12() * v[i + 6] + normal.m22() * v[i + 7];
                RenderVersion.entityVertex(buffer, entry.pose(), v[i], v[i + 1], v[i + 2], argb,
                        v[i + 3], v[i + 4], OverlayTexture.NO_OVERLAY, light, nx, ny, nz);
            }
        }
    }

    private static DrawFace bake(Face face, double offset) {
        float[] vertices = new float[32];
        Vec3[] positions = {face.a, face.b, face.c, face.d};
        ComponentAtlas.Uv[] uvs = {face.ua, face.ub, face.uc, face.ud};
        for (int i = 0; i < 4; i++) {
            Vec3 p = positions[i], n = face.normals[i];
            // The offset moves each vertex along its own normal, so a glow copy of a slanted
            // profile face shifts along each vertex's slant normal.
            vertices[i * 8] = (float) (p.x + n.x * offset);
            vertices[i * 8 + 1] = (float) (p.y + n.y * offset);
            vertices[i * 8 + 2] = (float) (p.z + n.z * offset);
            vertices[i * 8 + 3] = uvs[i].u();
            vertices[i * 8 + 4] = uvs[i].v();
            vertices[i * 8 + 5] = (float) n.x;
            vertices[i * 8 + 6] = (float) n.y;
            vertices[i * 8 + 7] = (float) n.z;
        }
        // Each half of the quad, split along a–c, is kept only if it has area. A bevel cap face
        // (center, r_i, r_next, center) has d equal to a, so only {0,1,2} survives; a face with
        // both halves degenerate gets no triangles at all.
        boolean first = face.b.subtract(face.a).cross(face.c.subtract(face.a)).lengthSqr() > 1.0e-16;
        boolean second = face.c.subtract(face.a).cross(face.d.subtract(face.a)).lengthSqr() > 1.0e-16;
        return new DrawFace(vertices, first
                ? (second ? new int[] {0, 1, 2, 0, 2, 3} : new int[] {0, 1, 2})
                : (second ? new int[] {0, 2, 3} : new int[0]), face.alpha);
    }

    /**
     * Accumulates Faces for one component kind. Shape methods take pixel coordinates, and face()
     * converts them to block units.
     */
    static final class Builder {
        private final String kind;
        private final ComponentAtlas atlas;
        private final List<Face> faces = new ArrayList<>();

        Builder(String kind) {
            this.kind = kind;
            // The atlas is loaded once, for the "base" texture; every region, trim and skin lookup
            // below resolves through it.
            this.atlas = ComponentAtlas.load(kind, "base");
        }

        /**
         * The constructor copies the list, so faces added after build() do not change a mesh
         * already built.
         */
        OpticalComponentMesh build() {
            return new OpticalComponentMesh(kind, faces);
        }

        void add(OpticalComponentMesh mesh, Direction side) {
            add(mesh, Vec3.atLowerCornerOf(side.getUnitVec3i()));
        }

        void add(OpticalComponentMesh mesh, Vec3 normal) {
            // Builds an orthonormal frame: right is normal × +Y, or +X when the normal is nearly
            // vertical and that cross product would vanish, and up = right × normal. turn sends
            // local x to right, y to up and z to −normal; for normal (0,0,−1) this gives right
            // (1,0,0), up (0,1,0) and the identity map.
            Vec3 right = Math.abs(normal.y) > 0.999
                    ? new Vec3(1.0, 0.0, 0.0)
                    : normal.cross(new Vec3(0.0, 1.0, 0.0)).normalize();
            Vec3 up = right.cross(normal);
            UnaryOperator<Vec3> turn = p -> right.scale(p.x).add(up.scale(p.y)).subtract(normal.scale(p.z));
            for (Face f : mesh.faces) {
                // Normals go through the same rotation. There is no 1/16 scaling here because the
                // source mesh is already in block units.
                faces.add(new Face(turn.apply(f.a), turn.apply(f.b), turn.apply(f.c), turn.apply(f.d),
                        turn.apply(f.normal), f.ua, f.ub, f.uc, f.ud, f.glowing, f.alpha,
                        Arrays.stream(f.normals).map(turn).toArray(Vec3[]::new)));
            }
        }

        void box(String part, boolean glow, double x, double y, double z, double X, double Y, double Z) {
            // part supplies the first Skin region and "metal" fills the other five slots.
            ComponentAtlas.Region side = atlas.region(part), cap = atlas.region("metal");
            box(new ComponentAtlas.Skin(side, cap, cap, cap, cap, cap, false, true),
                    glow, new Vec3(x, y, z), new Vec3(X, Y, Z));
        }

        void solid(String part, double x, double y, double z, double X, double Y, double Z) {
            box(atlas.trim(part), false, new Vec3(x, y, z), new Vec3(X, Y, Z));
        }

        private void box(ComponentAtlas.Skin skin, boolean glow, Vec3 min, Vec3 max) {
            double x = min.x, y = min.y, z = min.z, X = max.x, Y = max.y, Z = max.z;
            // Only this z = min face can carry glow. Its winding gives (b−a)×(c−a) = (0, 0,
            // −(X−x)(Y−y)), a −Z normal; the other five faces are never glowing.
            projected(skin, glow, min, max,
                    new Vec3(x, y, z), new Vec3(x, Y, z), new Vec3(X, Y, z), new Vec3(X, y, z));
            projected(skin, false, min, max,
                    new Vec3(X, y, Z), new Vec3(X, Y, Z), new Vec3(x, Y, Z), new Vec3(x, y, Z));
            projected(skin, false, min, max,
                    new Vec3(x, y, Z), new Vec3(x, Y, Z), new Vec3(x, Y, z), new Vec3(x, y, z));
            projected(skin, false, min, max,
                    new Vec3(X, y, z), new Vec3(X, Y, z), new Vec3(X, Y, Z), new Vec3(X, y, Z));
            projected(skin, false, min, max,
                    new Vec3(x, Y, z), new Vec3(x, Y, Z), new Vec3(X, Y, Z), new Vec3(X, Y, z));
            projected(skin, false, min, max,
                    new Vec3(x, y, Z), new Vec3(x, y, z), new Vec3(X, y, z), new Vec3(X, y, Z));
        }

        void bevel(String part, double x, double y, double z, double X, double Y, double Z, double cut) {
            Vec3 min = new Vec3(x, y, z), max = new Vec3(X, Y, Z);
            ComponentAtlas.Skin skin = atlas.trim(part);
            // Four octagon rings stacked along y: an inset ring with a half-size chamfer at the
            // bottom, the full footprint at y+cut and at Y−cut, and the inset ring again at the
            // top. Together they chamfer every edge.
            Vec3[][] rings = {
                    octagon(x + cut, z + cut, X - cut, Z - cut, y, cut / 2.0),
                    octagon(x, z, X, Z, y + cut, cut),
                    octagon(x, z, X, Z, Y - cut, cut),
                    octagon(x + cut, z + cut, X - cut, Z - cut, Y, cut / 2.0)
            };
            // Three bands of eight quads each join consecutive rings.
            for (int band = 0; band < 3; band++) {
                for (int i = 0; i < 8; i++) {
                    int next = (i + 1) % 8;
                    projected(skin, false, min, max,
                            rings[band][i], rings[band + 1][i], rings[band + 1][next], rings[band][next]);
                }
            }
            for (int end : new int[] {0, 3}) {
                // center is the midpoint of opposite ring vertices 0 and 4, which is the ring's
                // centre. Each cap quad repeats the center as its fourth vertex, and the top cap
                // swaps i and next so the two caps wind in opposite directions.
                Vec3 center = rings[end][0].add(rings[end][4]).scale(0.5);
                for (int i = 0; i < 8; i++) {
                    projected(skin, false, min, max, center, rings[end][end == 0 ? i : (i + 1) % 8],
                            rings[end][end == 0 ? (i + 1) % 8 : i], center);
                }
            }
        }

        void profile(String part, boolean glow, double[] radii, double[] depths, double textureRadius, int alpha) {
            // Builds a surface of revolution around the z axis, where ring k has radius radii[k]
            // at depth depths[k]. depths needs at least as many entries as radii, and two rings
            // are needed for one band.
            for (int band = 0; band < radii.length - 1; band++) {
                for (int i = 0; i < 48; i++) {
                    // 48 segments of π/24 (7.5 degrees) each close the full circle.
                    double a = Math.PI * i / 24.0, b = Math.PI * (i + 1) / 24.0;
                    Vec3[] p = {
                            circle(radii[band], depths[band], a),
                            circle(radii[band], depths[band], b),
                            circle(radii[band + 1], depths[band + 1], b),
                            circle(radii[band + 1], depths[band + 1], a)
                    };
                    ComponentAtlas.Uv[] uv = new ComponentAtlas.Uv[4];
                    for (int j = 0; j < 4; j++) {
                        // Planar projection onto x and y: x = textureRadius gives u 1, x =
                        // −textureRadius gives u 0, and y = textureRadius gives v 0.
                        uv[j] = atlas.region(part).uv((p[j].x / textureRadius + 1.0) / 2.0,
                                (1.0 - p[j].y / textureRadius) / 2.0);
                    }
                    // dr and dz are the band's step along the profile. The normal (dz·cos, dz·sin,
                    // −dr) is perpendicular to that step: a cylinder band (dr 0, dz > 0) gets
                    // radial outward normals, and a flat ring (dz 0, dr > 0) gets (0,0,−1).
                    double dr = radii[band + 1] - radii[band], dz = depths[band + 1] - depths[band];
                    if (dr * dr + dz * dz < 1.0e-14) {
                        continue; // collapsed band
                    }
                    // The side slants, so each vertex keeps the normal at its own angle
                    // instead of wearing the flat quad normal.
                    Vec3 na = new Vec3(dz * Math.cos(a), dz * Math.sin(a), -dr).normalize();
                    Vec3 nb = new Vec3(dz * Math.cos(b), dz * Math.sin(b), -dr).normalize();
                    // The normals follow the vertex angles a, b, b, a.
                    face(p, uv, glow, alpha, new Vec3[] {na, nb, nb, na});
                }
            }
        }

        /**
         * A single quad at depth z, wound to face −Z and textured through atlas.surface(part).
         */
        void panel(String part, boolean glow, double x, double y, double X, double Y, double z) {
            Vec3 min = new Vec3(x, y, z), max = new Vec3(X, Y, z);
            projected(atlas.surface(part), glow, min, max,
                    new Vec3(x, y, z), new Vec3(x, Y, z), new Vec3(X, Y, z), new Vec3(X, y, z));
        }

        void panelRegion(String part, double x, double y, double X, double Y, double z,
                         double u0, double v0, double u1, double v1) {
            // u runs from u0 at x to u1 at X, and v from v0 at the top edge Y down to v1 at y, so
            // an arbitrary sub-rectangle of the region is shown.
            ComponentAtlas.Region region = atlas.region(part);
            face(new Vec3[] {new Vec3(x, y, z), new Vec3(x, Y, z), new Vec3(X, Y, z), new Vec3(X, y, z)},
                    new ComponentAtlas.Uv[] {
                            region.uv(u0, v1), region.uv(u0, v0), region.uv(u1, v0), region.uv(u1, v1)
                    }, false, 255);
        }

        void readableLabel(String part, double x, double y, double X, double Y, double z) {
            // Same corners as panelRegion, but u runs from 1 at x to 0 at X, so the region appears
            // mirrored along x compared with panelRegion using 0, 0, 1, 1.
            ComponentAtlas.Region uv = atlas.region(part);
            face(new Vec3[] {new Vec3(x, y, z), new Vec3(x, Y, z), new Vec3(X, Y, z), new Vec3(X, y, z)},
                    new ComponentAtlas.Uv[] {uv.uv(1.0, 1.0), uv.uv(1.0, 0.0), uv.uv(0.0, 0.0), uv.uv(0.0, 1.0)},
                    false, 255);
        }

        void surface(String part, boolean glow, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int alpha) {
            // The quad's axis-aligned bounds serve as the projection box for the trim skin.
            Vec3 min = new Vec3(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)),
                    Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)),
                    Math.min(Math.min(a.z, b.z), Math.min(c.z, d.z)));
            Vec3 max = new Vec3(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)),
                    Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)),
                    Math.max(Math.max(a.z, b.z), Math.max(c.z, d.z)));
            Vec3 n = normal(a, b, c, d);
            ComponentAtlas.Skin skin = atlas.trim(part);
            face(new Vec3[] {a, b, c, d}, new ComponentAtlas.Uv[] {
                    skin.project(a, n, min, max), skin.project(b, n, min, max),
                    skin.project(c, n, min, max), skin.project(d, n, min, max)
            }, glow, alpha);
        }

        void planarSurface(String part, Vec3 a, Vec3 b, Vec3 c, Vec3 d, double radius) {
            ComponentAtlas.Region region = atlas.region(part);
            Vec3[] points = {a, b, c, d};
            ComponentAtlas.Uv[] uv = new ComponentAtlas.Uv[4];
            // Projects x and z onto the region, for quads lying in an x/z plane: x = −radius gives
            // u 0 and z = radius gives v 1.
            for (int i = 0; i < 4; i++) {
                uv[i] = region.uv((points[i].x / radius + 1.0) / 2.0,
                        (points[i].z / radius + 1.0) / 2.0);
            }
            face(points, uv, false, 255);
        }

        void planarPane(String part, Vec3 a, Vec3 b, Vec3 c, Vec3 d, double radius, int alpha) {
            ComponentAtlas.Region region = atlas.region(part);
            Vec3[] points = {a, b, c, d};
            ComponentAtlas.Uv[] uv = new ComponentAtlas.Uv[4];
            // Projects x and y with v flipped, so y = radius gives v 0. An alpha below 255 sends
            // the face to the glass list.
            for (int i = 0; i < 4; i++) {
                uv[i] = region.uv(0.5 + points[i].x / (2.0 * radius), 0.5 - points[i].y / (2.0 * radius));
            }
            face(points, uv, false, alpha);
        }

        void trimmedPanel(String part, boolean glow, double x, double y, double X, double Y, double z) {
            Vec3 min = new Vec3(x, y, z), max = new Vec3(X, Y, z);
            // Like panel, but textured with the trim skin for part.
            projected(atlas.trim(part), glow, min, max,
                    new Vec3(x, y, z), new Vec3(x, Y, z), new Vec3(X, Y, z), new Vec3(X, y, z));
        }

        void prism(String part, boolean glow, Vec3[] outline, Vec3 uvMin, Vec3 uvMax, double front, double back) {
            // The back cap reuses the front region.
            prism(part, part, glow, outline, uvMin, uvMax, front, back);
        }

        void prism(String part, String backPart, boolean glow, Vec3[] outline,
                   Vec3 uvMin, Vec3 uvMax, double front, double back) {
            ComponentAtlas.Region region = atlas.region(part);
            ComponentAtlas.Region backRegion = atlas.region(backPart);
            Vec3[] a = new Vec3[4], b = new Vec3[4];
            ComponentAtlas.Uv[] uv = new ComponentAtlas.Uv[4];
            ComponentAtlas.Uv[] reversed = new ComponentAtlas.Uv[4];
            // The front cap keeps the outline order and the back cap stores it reversed, so the
            // two wind opposite ways. Both map uvMin..uvMax onto the region with v flipped, the
            // back cap using backPart.
            for (int i = 0; i < 4; i++) {
                a[i] = new Vec3(outline[i].x, outline[i].y, front);
                b[3 - i] = new Vec3(outline[i].x, outline[i].y, back);
                uv[i] = region.uv((a[i].x - uvMin.x) / (uvMax.x - uvMin.x),
                        (uvMax.y - a[i].y) / (uvMax.y - uvMin.y));
                reversed[3 - i] = backRegion.uv((a[i].x - uvMin.x) / (uvMax.x - uvMin.x),
                        (uvMax.y - a[i].y) / (uvMax.y - uvMin.y));
            }
            // If the outline winds so that the front normal points +Z, all four arrays are fully
            // reversed (0↔3, 1↔2). This turns the front toward −Z while keeping each vertex paired
            // with its UV.
            if (normal(a[0], a[1], a[2], a[3]).z > 0.0) {
                for (int i = 0; i < 2; i++) {
                    Vec3 temp = a[i];
                    a[i] = a[3 - i];
                    a[3 - i] = temp;

                    temp = b[i];
                    b[i] = b[3 - i];
                    b[3 - i] = temp;

                    ComponentAtlas.Uv t = uv[i];
                    uv[i] = uv[3 - i];
                    uv[3 - i] = t;

                    t = reversed[i];
                    reversed[i] = reversed[3 - i];
                    reversed[3 - i] = t;
                }
            }
            face(a, uv, glow, 255);
            face(b, reversed, glow, 255);
            // Side walls join each front edge to its copy at depth back. They use metal trim
            // projected inside the uv rectangle stretched from front to back.
            Vec3 min = new Vec3(uvMin.x, uvMin.y, front), max = new Vec3(uvMax.x, uvMax.y, back);
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                projected(atlas.trim("metal"), false, min, max,
                        a[next], a[i], new Vec3(a[i].x, a[i].y, back), new Vec3(a[next].x, a[next].y, back));
            }
        }

        private void projected(ComponentAtlas.Skin skin, boolean glow, Vec3 min, Vec3 max,
                               Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
            // All four vertices are projected with the same face normal, so the skin applies one
            // mapping to the whole quad.
            Vec3 n = normal(a, b, c, d);
            face(new Vec3[] {a, b, c, d}, new ComponentAtlas.Uv[] {
                    skin.project(a, n, min, max), skin.project(b, n, min, max),
                    skin.project(c, n, min, max), skin.project(d, n, min, max)
            }, glow, 255);
        }

        private void face(Vec3[] p, ComponentAtlas.Uv[] uv, boolean glow, int alpha) {
            // Null normals mean flat shading, with the face normal on every vertex.
            face(p, uv, glow, alpha, null);
        }

        private void face(Vec3[] p, ComponentAtlas.Uv[] uv, boolean glow, int alpha, Vec3[] normals) {
            // The normal is taken before scaling, since scaling by 1/16 keeps its direction.
            // Positions are stored in block units, so pixel 8 becomes 0.5.
            Vec3 n = normal(p[0], p[1], p[2], p[3]);
            faces.add(new Face(p[0].scale(1.0 / 16.0), p[1].scale(1.0 / 16.0), p[2].scale(1.0 / 16.0),
                    p[3].scale(1.0 / 16.0), n, uv[0], uv[1], uv[2], uv[3], glow, alpha,
                    normals == null ? new Vec3[] {n, n, n, n} : normals));
        }

        private static Vec3 normal(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
            // Uses the a, b, c half and falls back to a, c, d when that half has no area, for
            // example when a and b coincide.
            Vec3 n = b.subtract(a).cross(c.subtract(a));
            if (n.lengthSqr() < 1.0e-14) {
                n = c.subtract(a).cross(d.subtract(a));
            }
            return n.scale(1.0 / n.length());
        }

        private static Vec3 circle(double radius, double z, double angle) {
            return new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, z);
        }

        /**
         * Eight points at height y around the rectangle x..X by z..Z with corners chamfered by
         * cut. They run along the min-z edge, then the max-x, max-z and min-x edges.
         */
        private static Vec3[] octagon(double x, double z, double X, double Z, double y, double cut) {
            return new Vec3[] {
                    new Vec3(x + cut, y, z), new Vec3(X - cut, y, z), new Vec3(X, y, z + cut),
                    new Vec3(X, y, Z - cut), new Vec3(X - cut, y, Z), new Vec3(x + cut, y, Z),
                    new Vec3(x, y, Z - cut), new Vec3(x, y, z + cut)
            };
        }
    }
}
