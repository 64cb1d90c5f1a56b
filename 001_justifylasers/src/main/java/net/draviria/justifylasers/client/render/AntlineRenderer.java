/*
 * Draws antline routes as flat textured quads laid on block faces, both for placed antline block
 * entities and, through the shared static draw, for the placement preview. For each face on a
 * route the previous and next faces decide the shape: a straight bar, or half bars plus a corner
 * piece. Endpoints also get short stubs toward neighbouring redstone components. Textures come
 * from a table filled once in the static block, indexed by lit, wall and corner.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.draviria.justifylasers.antline.AntlineRoute;
import net.draviria.justifylasers.block.AntlineBlock;
import net.draviria.justifylasers.block.entity.AntlineBlockEntity;
import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AntlineRenderer extends ExtractedBlockRenderer<AntlineBlockEntity> {
    /**
     * Indexed as [on][wall][corner] with 0 or 1 in each slot.
     */
    private static final Identifier[][][] TEXTURES = new Identifier[2][2][2];

    public AntlineRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 512;
    }

    @Override
    public AABB getRenderBoundingBox(AntlineBlockEntity be) {
        return be.getRenderBoundingBox();
    }

    @Override
    public void renderGeometry(AntlineBlockEntity be, float delta, PoseStack matrices,
            ModelDrawSource consumers, int light, int overlay) {
        Level world = be.getLevel();
        if (world == null) return;
        // An unconnected antline draws one unlit straight piece on its own face.
        if (be.connections().isEmpty()) {
            draw(world, List.of(be.face()), Vec3.atLowerCornerOf(be.getBlockPos()), matrices, consumers,
                    false, 0xffffffff, false);
            return;
        }
        // The source end always draws, while the other end draws only when its partner is
        // unloaded, is not an antline, or no longer holds the edge.
        for (var edge : be.connections()) {
            // Both endpoints can render the exact same route; draw it once.
            if (!edge.source() && world.hasChunkAt(edge.partner())
                    && world.getBlockEntity(edge.partner()) instanceof AntlineBlockEntity other
                    && other.connection(edge.id()) != null) continue;
            // An edge with an empty stored route falls back to this block's face.
            List<AntlineRoute.Face> route = edge.route().isEmpty()
                    ? List.of(be.face()) : edge.route();
            // An edge is lit only when this block is active and the edge is loaded.
            draw(world, route, Vec3.atLowerCornerOf(be.getBlockPos()), matrices, consumers,
                    be.active() && be.loaded(edge), 0xffffffff, false);
        }
    }

    /**
     * Route faces are in world coordinates, and origin is subtracted so vertices are relative to
     * the current pose: the block renderer passes the block's corner and the preview passes the
     * camera position.
     */
    static void draw(Level world, List<AntlineRoute.Face> route, Vec3 origin, PoseStack matrices,
            ModelDrawSource consumers, boolean active, int color, boolean preview) {
        int overlay = OverlayTexture.NO_OVERLAY;
        for (int i = 0; i < route.size(); i++) {
            var face = route.get(i);
            // Faces in unloaded chunks are skipped.
            if (!world.hasChunkAt(face.support())) continue;
            Vec3 n = Vec3.atLowerCornerOf(face.side().getUnitVec3i());
            Vec3 center = face.center();
            // a and b are unit directions toward the previous and next face centres, flattened
            // into this face's plane; with n = (0,1,0), a neighbour offset of (1,0.5,0) becomes
            // (1,0,0).
            Vec3 a = i > 0 ? tangent(route.get(i - 1).center().subtract(center), n) : null;
            Vec3 b = i + 1 < route.size() ? tangent(route.get(i + 1).center().subtract(center), n) : null;
            int wall = face.side().getAxis() == Direction.Axis.Y ? 0 : 1;
            // Preview lines always use the off textures.
            int on = active && !preview ? 1 : 0;
            RenderType type = layer(TEXTURES[on][wall][0], active);
            VertexConsumer out = consumers.getBuffer(type);
            // Active lines use a fixed light value instead of the world light at the face's cell.
            int glow = active ? 0xf000f0 : LightCoordsUtil.getLightCoords(world, face.cell());
            if (i == 0 || i == route.size() - 1) {
                // Endpoints get stubs toward adjacent redstone components, except
                // along directions the route itself already takes.
                for (Direction d : Direction.values()) {
                    // Directions along the face normal cannot carry a stub.
                    if (d.getAxis() == face.side().getAxis()) continue;
                    Vec3 axis = Vec3.atLowerCornerOf(d.getUnitVec3i());
                    // A dot product above 0.99 means the route already leaves in that direction,
                    // so no stub is drawn there.
                    if ((a != null && a.dot(axis) > 0.99) || (b != null && b.dot(axis) > 0.99)) continue;
                    if (connects(world, face.cell().relative(d))
                            || connects(world, face.support().relative(d))) {
                        // A stub is a half-length bar shifted a quarter block outward, spanning
                        // from the face centre to its edge with half the texture width.
                        quad(out, matrices, center.subtract(origin).add(axis.scale(0.25)), axis, n, 0.5, 0.25, 0, 0.5f, glow, overlay, color);
                    }
                }
            }
            // A single-face route draws a full bar along Z on X-facing faces and along X
            // otherwise.
            if (a == null && b == null) {
                b = face.side().getAxis() == Direction.Axis.X ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
                quad(out, matrices, center.subtract(origin), b, n, 1, 0.25, 0, 1, glow, overlay, color);
            } else if (a != null && b != null && a.dot(b) < -0.99) {
                quad(out, matrices, center.subtract(origin), b, n, 1, 0.25, 0, 1, glow, overlay, color);
            } else {
                // Bends and ends draw a half bar toward each neighbour present.
                if (a != null) quad(out, matrices, center.subtract(origin).add(a.scale(0.25)), a, n, 0.5, 0.25, 0, 0.5f, glow, overlay, color);
                if (b != null) quad(out, matrices, center.subtract(origin).add(b.scale(0.25)), b, n, 0.5, 0.25, 0, 0.5f, glow, overlay, color);
                RenderType cornerType = layer(TEXTURES[on][wall][1], active);
                VertexConsumer corner = consumers.getBuffer(cornerType);
                // The corner piece is lifted 0.0005 along the normal so it sits above the half
                // bars instead of sharing their depth.
                quad(corner, matrices, center.subtract(origin).add(n.scale(0.0005)),
                        b != null ? b : a, n, 0.25, 0.25, 0, 1, glow, overlay, color);
            }
        }
    }

    private static RenderType layer(Identifier texture, boolean active) {
        // Shader packs get a cutout layer.
        if (IrisCompatibility.isShaderPackInUse()) return RenderTypes.entityCutout(texture);
        // Active lines use the decal layer; inactive ones are translucent.
        return active ? SurfaceDecalLayers.line(texture) : RenderTypes.entityTranslucent(texture);
    }

    /**
     * Unloaded positions and other antlines never count, so stubs only point at other components.
     */
    private static boolean connects(Level world, BlockPos pos) {
        if (!world.hasChunkAt(pos)) return false;
        BlockState state = world.getBlockState(pos);
        var block = state.getBlock();
        if (block instanceof AntlineBlock) return false;
        return state.isSignalSource() || state.hasProperty(BlockStateProperties.POWERED)
                || state.hasProperty(BlockStateProperties.TRIGGERED) || block instanceof RedstoneLampBlock
                || block instanceof PistonBaseBlock || block instanceof TntBlock
                || block instanceof LaserBlock;
    }

    private static Vec3 tangent(Vec3 d, Vec3 n) {
        // Removes the normal component and normalises; d = (1,1,0) with n = (0,1,0) gives (1,0,0).
        return d.subtract(n.scale(d.dot(n))).normalize();
    }

    private static void quad(VertexConsumer out, PoseStack matrices, Vec3 center, Vec3 u, Vec3 n,
            double length, double width, float minU, float maxU, int light, int overlay, int color) {
        // The quad lies in the face plane: length runs along u, width along v = n × u, and every
        // vertex is raised 0.008 along n off the surface.
        Vec3 v = n.cross(u);
        for (int k = 0; k < 4; k++) {
            // k runs through corners (0,0), (1,0), (1,1), (0,1); x selects minU or maxU and y is
            // the V coordinate.
            int x = k == 1 || k == 2 ? 1 : 0;
            int y = k >= 2 ? 1 : 0;
            Vec3 p = center.add(u.scale((x - 0.5) * length)).add(v.scale((y - 0.5) * width)).add(n.scale(0.008));
            RenderVersion.entityVertex(out, matrices.last().pose(), (float) p.x, (float) p.y, (float) p.z, color, x == 0 ? minU : maxU, y, overlay, light, (float) n.x, (float) n.y, (float) n.z);
        }
    }

    static {
        // For example on 1, wall 0, corner 1 builds textures/block/antline/corner_floor_on.png in
        // the justify_portal_gun namespace.
        for (int on = 0; on < 2; on++) for (int wall = 0; wall < 2; wall++)
            for (int corner = 0; corner < 2; corner++)
                TEXTURES[on][wall][corner] = GameVersion.id("justify_portal_gun",
                        "textures/block/antline/" + (corner == 1 ? "corner_" : "")
                                + (wall == 1 ? "wall" : "floor") + (on == 1 ? "_on" : "_off") + ".png");
    }
}
