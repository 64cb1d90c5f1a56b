package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The glowing core of a lit cube or receiver: a small bright cube inside a fainter shell, in the
 * beam colour, turning with time.
 */
final class CubeCoreRenderer {
    static void render(Object key, Vec3 center, Vec3 origin, int rgb, boolean emits, float time,
                       PoseStack matrices, ModelDrawSource consumers) {
        render(key, center, origin, rgb, emits, time, 1.0F, matrices, consumers);
    }

    /**
     * center is the core's world position and origin the world position of the pose's origin.
     * The key (an entity id or block position) keeps each core's flicker out of step with the
     * others'. A core that emits no light is drawn dimmer.
     */
    static void render(Object key, Vec3 center, Vec3 origin, int rgb, boolean emits, float time, float scale,
                       PoseStack matrices, ModelDrawSource consumers) {
        if (IrisCompatibility.isRenderingShadowPass()) {
            return;
        }
        VertexConsumer buffer = consumers.getBuffer(IrisCompatibility.isShaderPackInUse()
                ? LaserRenderLayers.SHADER_EMISSION : LaserRenderLayers.BEAM_GLOW);
        float flicker = 0.92F + 0.08F * (float) Math.sin(time * 0.5 + key.hashCode());
        int alpha = (int) ((emits ? 255 : 150) * flicker);
        Vec3 local = center.subtract(origin);
        matrices.pushPose();
        try {
            matrices.translate(local.x, local.y, local.z);
            matrices.mulPose(Axis.YP.rotationDegrees(time * 4.0F));
            matrices.mulPose(Axis.XP.rotationDegrees(35.0F));
            cube(buffer, matrices.last(), 0.08F * scale, alpha << 24 | rgb & 0xFFFFFF);
            cube(buffer, matrices.last(), 0.14F * scale, alpha * 70 / 255 << 24 | rgb & 0xFFFFFF);
        } finally {
            matrices.popPose();
        }
    }

    /** Six faces of a cube of half-size r about the pose origin, at full brightness. */
    private static void cube(VertexConsumer buffer, PoseStack.Pose pose, float r, int argb) {
        for (int axis = 0; axis < 3; axis++) {
            for (int sign = -1; sign <= 1; sign += 2) {
                float[] n = new float[3];
                n[axis] = sign;
                Vector3f normal = pose.normal().transform(new Vector3f(n[0], n[1], n[2]));
                for (int corner = 0; corner < 4; corner++) {
                    float[] p = new float[3];
                    p[axis] = sign * r;
                    p[(axis + 1) % 3] = corner < 2 ? -r : r;
                    p[(axis + 2) % 3] = corner == 1 || corner == 2 ? r : -r;
                    RenderVersion.entityVertex(buffer, pose.pose(), p[0], p[1], p[2], argb, 0.5F, 0.5F,
                            OverlayTexture.NO_OVERLAY, 0xF000F0, normal.x, normal.y, normal.z);
                }
            }
        }
    }

    private CubeCoreRenderer() {
    }
}
