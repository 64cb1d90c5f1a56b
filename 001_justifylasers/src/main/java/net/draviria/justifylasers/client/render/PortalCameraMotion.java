/*
 * Eases the camera through a portal crossing. crossed() records the eye-position jump and the roll
 * between the old and new frames. Over the next 7 ticks a smoothstep weight fades both from full
 * to zero on the main camera. All state is static and shared. offset() must run first each frame,
 * because it sets appliedWeight and appliedRoll, which rotateView, roll, projection and the
 * shader-clip methods read. While the camera is within 0.005 of the exit plane, the view is cut at
 * that plane: either the projection is clipped, or, when a shader pack is active, GL clip distance
 * 0 is set between beginShaderClip and endShaderClip.
 */
package net.draviria.justifylasers.client.render;

import net.draviria.justifylasers.client.compat.IrisCompatibility;
import net.draviria.justifylasers.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.portal.PortalFrame;
import net.draviria.justifylasers.portal.PortalTraversal;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Applies one eased portal-exit roll/sway, clipped to the exit plane. */
public final class PortalCameraMotion {
    private static Entity player;
    private static PortalFrame exit;
    private static Vec3 offset = Vec3.ZERO;
    private static float roll;
    private static float appliedRoll;
    private static float appliedWeight;
    private static int started;
    private static boolean previousClip;

    public static void clear() {
        player = null;
        exit = null;
        offset = Vec3.ZERO;
        appliedWeight = 0;
        appliedRoll = 0;
        roll = 0;
    }

    public static void crossed(PortalTraversal.Transit transit) {
        Entity entity = transit.entity();
        // Any offset still fading from an earlier crossing is carried into the new one, so
        // back-to-back crossings don't jump.
        Vec3 previous = offset.scale(weight(0));
        Vec3 currentOriginal = entity.getEyePosition().subtract(entity.getBoundingBox().getCenter());
        Vec3 current = currentOriginal.add(previous);
        // The offset is the eye offset moved through the entry-to-exit transform, minus its
        // untransformed value and the transit's alignment.
        offset = transit.link().entry().transformVector(transit.link().exit(), current)
                .subtract(currentOriginal)
                .subtract(transit.alignment());
        Vec3 exitUp = transit.link().entry().transformVector(transit.link().exit(),
                up(transit.yaw(), transit.pitch()));
        Vec3 currentUp = up(entity.getYRot(), entity.getXRot());
        double yaw = Math.toRadians(entity.getYRot());
        Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        // The roll is the angle of the transformed up vector measured in the plane of the current
        // right and up vectors.
        roll = (float) Math.atan2(exitUp.dot(right), exitUp.dot(currentUp));
        player = entity;
        exit = transit.link().exit();
        started = entity.tickCount;
    }

    /**
     * Gives the up vector of a view with this yaw and pitch; at pitch 0 it is (0,1,0) for any yaw.
     */
    private static Vec3 up(float yaw, float pitch) {
        double horizontal = Math.toRadians(yaw);
        double vertical = Math.toRadians(pitch);
        return new Vec3(-Math.sin(horizontal) * Math.sin(vertical), Math.cos(vertical),
                Math.cos(horizontal) * Math.sin(vertical));
    }

    private static float weight(float tickDelta) {
        // The weight is 0 unless the tracked entity is still the live local player.
        if (player == null || player != Minecraft.getInstance().player || player.isRemoved()) return 0;
        float progress = Math.max(0, Math.min(1, (player.tickCount + tickDelta - started) / 7.0F));
        // Progress p runs over 7 ticks and the weight is 1 − (3p² − 2p³). For example, 3.5 ticks
        // in gives p = 0.5 and a weight of 0.5.
        return 1 - progress * progress * (3 - 2 * progress);
    }

    public static Vec3 offset(Camera camera, float tickDelta) {
        if (WorldViewCapture.rendering() || camera != Minecraft.getInstance().gameRenderer.mainCamera()) {
            return Vec3.ZERO;
        }
        // Both values are reset before the detached check, so third-person frames don't keep the
        // last first-person roll.
        appliedWeight = 0;
        appliedRoll = 0;
        if (camera.isDetached()) return Vec3.ZERO;
        appliedWeight = weight(tickDelta);
        appliedRoll = roll * appliedWeight;
        return offset.scale(appliedWeight);
    }

    public static void rotateView(Matrix4f view) {
        if (appliedWeight > 0) {
            // rotateLocalZ rolls after the view transform, so the roll is about the view axis.
            view.rotateLocalZ(-appliedRoll);
        }
    }

    public static float roll(Camera camera) {
        return !WorldViewCapture.rendering()
                && camera == Minecraft.getInstance().gameRenderer.mainCamera() && appliedWeight > 0
                ? appliedRoll : 0;
    }

    public static Matrix4f projection(Camera camera, Matrix4f modelView, Matrix4f projection) {
        if (!needsClip(camera) || IrisCompatibility.isShaderPackInUse()) return projection;
        // Clipping only applies while the eye is within 0.005 of the exit plane.
        return PlanarReflection.clip(projection, modelView, camera.position(), exit.center(), exit.normal());
    }

    private static boolean needsClip(Camera camera) {
        return appliedWeight > 0 && exit != null && exit.distance(camera.position()) < 0.005;
    }

    public static boolean beginShaderClip(Camera camera, Matrix4f modelView, Matrix4f projection) {
        if (!needsClip(camera) || !IrisCompatibility.isShaderPackInUse()) return false;
        // The prior enable state is recorded so endShaderClip turns clip distance 0 off only if it
        // was off before.
        previousClip = GL11.glIsEnabled(GL30.GL_CLIP_DISTANCE0);
        MirrorClipPlane.set(PlanarReflection.shaderPlane(projection, modelView, camera.position(),
                exit.center(), exit.normal()));
        GL11.glEnable(GL30.GL_CLIP_DISTANCE0);
        return true;
    }

    public static void endShaderClip(boolean active) {
        // Callers pass the value beginShaderClip returned, so nothing is undone when no clip was
        // set.
        if (!active) return;
        MirrorClipPlane.clear();
        if (!previousClip) GL11.glDisable(GL30.GL_CLIP_DISTANCE0);
    }

    private PortalCameraMotion() {
    }
}
