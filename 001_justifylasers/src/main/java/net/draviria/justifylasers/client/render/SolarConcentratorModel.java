package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The large (3x3) solar concentrator about its dish pivot: a base with its output port on the
 * facing side, a pedestal, and a dish 2.1 blocks across whose rim stands 0.23 above the pivot,
 * tilted about the Z axis towards the sun with a receiver at its focus.
 */
public final class SolarConcentratorModel {
    /** The sun runs east to west, so the dish tips at most 60 degrees either way. */
    private static final double MAX_TILT = Math.toRadians(60.0);
    private static final float RIM = 1.05F, RIM_HEIGHT = 0.23F;
    private static final int FRAME = 0xFF6B7480, MIRROR = 0xFFE8ECF0, BACK = 0xFF59626B, LIGHT = 0xFFFFF2CC;

    /**
     * @param facing the side the output port and beam face
     * @param tilt   the dish's tilt from {@link #sunTilt}
     */
    public static void render(PoseStack matrices, ModelDrawSource consumers, int light, boolean active,
                              Direction facing, float tilt) {
        VertexConsumer out = consumers.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
        matrices.pushPose();
        // Turns the port from -Z (north) to the facing.
        matrices.mulPose(Axis.YP.rotationDegrees(switch (facing) {
            case EAST -> -90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        }));
        PrintedModelRenderer.box(matrices, out, -1.5F, -0.5F, -1.5F, 1.5F, -0.375F, 1.5F, FRAME, light);
        PrintedModelRenderer.box(matrices, out, -0.2F, -0.375F, -1.5F, 0.2F, -0.125F, -1.2F,
                active ? LIGHT : BACK, active ? 0xF000F0 : light);
        matrices.popPose();
        PrintedModelRenderer.box(matrices, out, -0.15F, -0.375F, -0.15F, 0.15F, 0.0F, 0.15F, FRAME, light);
        matrices.pushPose();
        matrices.mulPose(Axis.ZP.rotation(-tilt));
        dish(matrices, out, 1.0F, active, light);
        matrices.popPose();
    }

    /** A rest point of the dish, relative to the pivot, tilted as the dish is. */
    public static Vec3 dishPoint(Vec3 rest, float tilt) {
        double cos = Math.cos(tilt), sin = Math.sin(tilt);
        return new Vec3(rest.x * cos + rest.y * sin, -rest.x * sin + rest.y * cos, rest.z);
    }

    /**
     * The tilt about Z that turns the dish's axis towards the sun: 0 at noon, positive towards +X.
     * Below the horizon the dish rests level.
     */
    public static float sunTilt(Vec3 sun) {
        if (sun.y <= 0.0) return 0.0F;
        return (float) Math.max(-MAX_TILT, Math.min(MAX_TILT, Math.atan2(sun.x, sun.y)));
    }

    /**
     * The dish at the pivot, scaled: a paraboloid of 16 segments in two bands, mirror side up,
     * with a rod to the receiver at its focus.
     */
    static void dish(PoseStack matrices, VertexConsumer out, float scale, boolean active, int light) {
        PoseStack.Pose entry = matrices.last();
        float[] radii = {0.25F * scale, 0.65F * scale, RIM * scale};
        for (int ring = 0; ring < 2; ring++) {
            for (int segment = 0; segment < 16; segment++) {
                double a = segment * Math.PI / 8, b = (segment + 1) * Math.PI / 8;
                // Inner a, inner b, outer b, outer a winds counter-clockwise seen from above.
                Vec3[] corners = {rim(radii[ring], a, scale), rim(radii[ring], b, scale),
                        rim(radii[ring + 1], b, scale), rim(radii[ring + 1], a, scale)};
                quad(entry, out, corners, false, MIRROR, light);
                quad(entry, out, corners, true, BACK, light);
            }
        }
        float rod = 0.025F * scale, focus = 0.9F * scale, size = 0.09F * scale;
        PrintedModelRenderer.box(matrices, out, -rod, 0.0F, -rod, rod, focus - size, rod, BACK, light);
        PrintedModelRenderer.box(matrices, out, -size, focus - size, -size, size, focus + size, size,
                active ? LIGHT : BACK, active ? 0xF000F0 : light);
    }

    private static Vec3 rim(double radius, double angle, float scale) {
        double height = RIM_HEIGHT * scale * Math.pow(radius / (RIM * scale), 2);
        return new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    private static void quad(PoseStack.Pose entry, VertexConsumer out, Vec3[] corners, boolean back, int argb,
                             int light) {
        Vec3 n = corners[1].subtract(corners[0]).cross(corners[3].subtract(corners[0])).normalize();
        if (back) n = n.reverse();
        Vector3f normal = entry.transformNormal((float) n.x, (float) n.y, (float) n.z, new Vector3f());
        for (int i = 0; i < 4; i++) {
            Vec3 p = corners[back ? 3 - i : i];
            RenderVersion.entityVertex(out, entry.pose(), (float) p.x, (float) p.y, (float) p.z, argb,
                    0.5F, 0.5F, OverlayTexture.NO_OVERLAY, light, normal.x, normal.y, normal.z);
        }
    }

    private SolarConcentratorModel() {
    }
}
