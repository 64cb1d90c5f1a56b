package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.neoforge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.neoforge.faith.FaithTargetSurface;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

final class FaithTargetRenderer {
    private static final Identifier BASE = GameVersion.id(
        "justify_portal_gun",
        "textures/misc/faith_target.png"
    );
    private static final Identifier GLOW = GameVersion.id(
        "justify_portal_gun",
        "textures/misc/faith_target_glow.png"
    );
    /**
     * Does nothing when the target surface cannot be resolved.
     */
    static void render(FaithPlateBlockEntity entity, PoseStack pose, ModelDrawSource source, int light, int overlay) {
        FaithTargetSurface surface = FaithTargetSurface.resolve(
            entity.getLevel(),
            entity.target(),
            entity.targetFace()
        );
        if (surface == null) {
            return;
        }
        // n is the outward unit normal of the target face.
        Vec3 n = Vec3.atLowerCornerOf(surface.side().getUnitVec3i());
        // u must not be parallel to n, so X faces use -Z and all other faces use +X. v is n×u.
        // Example: an up face gives n=(0,1,0), u=(1,0,0), v=(0,0,-1).
        Vec3 u = surface.side().getAxis() == Direction.Axis.X
            ? new Vec3(0.0, 0.0, -1.0)
            : new Vec3(1.0, 0.0, 0.0);
        Vec3 v = n.cross(u);
        // Coordinates are relative to the plate's block because the pose is block-local.
        Vec3 center = surface.point().subtract(Vec3.atLowerCornerOf(entity.getBlockPos()));
        // Pass 0 draws the translucent base using the block's light. Pass 1 draws the glow layer
        // at full-brightness packed light.
        for (int pass = 0; pass < 2; pass++) {
            VertexConsumer buffer = source.getBuffer(pass == 0
                ? RenderTypes.entityTranslucent(BASE)
                : SurfaceDecalLayers.glow(GLOW));
            for (int corner = 0; corner < 4; corner++) {
                // Corners 0 to 3 give (x,z) = (0,0), (1,0), (1,1), (0,1), going round the square.
                // Offsets of ±0.425 along u and v make a square 0.85 blocks wide.
                int x = corner == 1 || corner == 2 ? 1 : 0;
                int z = corner >= 2 ? 1 : 0;
                Vec3 point = center.add(u.scale((x - 0.5) * 0.85))
                    .add(v.scale((z - 0.5) * 0.85))
                    .add(n.scale(0.003 + pass * 0.001));
                RenderVersion.entityVertex(
                    buffer,
                    pose.last().pose(),
                    (float) point.x,
                    (float) point.y,
                    (float) point.z,
                    0xFFFFFFFF,
                    x,
                    1 - z,
                    overlay,
                    pass == 0 ? light : 0xF000F0,
                    (float) n.x,
                    (float) n.y,
                    (float) n.z
                );
            }
        }
    }

    private FaithTargetRenderer() {}
}
