/*
 * Keeps the first-person view continuous after a portal crossing by applying an eye offset and a
 * roll that fade to zero over seven ticks. crossed() records the offset, roll, exit frame and
 * start tick. offset() must run each frame before rotateView(), projection() and
 * beginShaderClip(), because it sets appliedWeight and appliedRoll, which they read. While the
 * faded camera sits within 0.005 of the exit plane, geometry behind that plane is cut away.
 * Without a shader pack this uses an oblique projection. With an Iris shader pack it uses GL clip
 * plane 0, and beginShaderClip() must be paired with endShaderClip().
 */
package net.draviria.justifylasers.loader.forge.client.render;

import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.draviria.justifylasers.loader.forge.portal.PortalTraversal;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Smooths the first-person camera offset and roll for a few ticks after a portal crossing. */
public final class PortalCameraMotion {
    /**
     * Shared state of the latest crossing; weight() returns 0 whenever player is null, so clear()
     * need not reset started.
     */
    private static Entity player;
    private static PortalFrame exit;
    private static Vec3 offset = Vec3.ZERO;
    private static float roll;
    private static float appliedRoll;
    private static float appliedWeight;
    private static int started;
    /**
     * Records whether GL_CLIP_PLANE0 was already on, so endShaderClip() leaves it as it was found.
     */
    private static boolean previousClip;

    public static void clear() {
        player = null;
        exit = null;
        offset = Vec3.ZERO;
        appliedWeight = 0.0F;
        appliedRoll = 0.0F;
        roll = 0.0F;
    }

    /** Starts a new decaying camera offset and roll for a crossing, carrying over
     * whatever part of a previous offset is still being applied. */
    public static void crossed(PortalTraversal.Transit transit) {
        Entity entity = transit.entity();
        // The part of an earlier offset still showing at this tick is carried into the new one,
        // which prevents a jump on back-to-back crossings.
        Vec3 previousOffset = offset.scale(weight(0.0F));
        Vec3 eye = entity.getEyePosition().subtract(entity.getBoundingBox().getCenter());
        // The eye, measured from the box centre and including any leftover offset, is sent through
        // the link's entry-to-exit transform. The plain eye vector and the transit alignment are
        // then subtracted.
        offset = transit.link().entry()
                .transformVector(transit.link().exit(), eye.add(previousOffset))
                .subtract(eye)
                .subtract(transit.alignment());
        // The pre-crossing up vector, carried through the link, is compared with the new upright
        // vector. If they match, its dot with right is 0 and the roll is 0.
        Vec3 up = transit.link().entry().transformVector(
                transit.link().exit(), up(transit.yaw(), transit.pitch()));
        Vec3 upright = up(entity.getYRot(), entity.getXRot());
        double yaw = Math.toRadians(entity.getYRot());
        Vec3 right = new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
        roll = (float) Math.atan2(up.dot(right), up.dot(upright));
        player = entity;
        exit = transit.link().exit();
        started = entity.tickCount;
    }

    private static Vec3 up(float yaw, float pitch) {
        double y = Math.toRadians(yaw);
        double p = Math.toRadians(pitch);
        // Up vector for a given yaw and pitch; pitch 0 gives (0, 1, 0).
        return new Vec3(-Math.sin(y) * Math.sin(p), Math.cos(p), Math.cos(y) * Math.sin(p));
    }

    private static float weight(float delta) {
        // Weight is 0 for no crossing, for any entity other than the local player, or for a
        // removed player.
        if (player == null || player != Minecraft.getInstance().player || player.isRemoved()) {
            return 0.0F;
        }
        // Smoothstep over seven ticks: at 3.5 ticks t is 0.5 and the weight is 0.5; from 7 ticks
        // on the weight is 0.
        float t = Math.max(0.0F, Math.min(1.0F, (player.tickCount + delta - started) / 7.0F));
        return 1.0F - t * t * (3.0F - 2.0F * t);
    }

    public static Vec3 offset(Camera camera, float delta) {
        // Resetting first means capture passes, other cameras and third-person views leave
        // rotation and clipping off for this frame.
        appliedWeight = 0.0F;
        appliedRoll = 0.0F;
        if (WorldViewCapture.rendering()
                || camera != Minecraft.getInstance().gameRenderer.getMainCamera()
                || camera.isDetached()) {
            return Vec3.ZERO;
        }
        appliedWeight = weight(delta);
        appliedRoll = roll * appliedWeight;
        return offset.scale(appliedWeight);
    }

    public static void rotateView(Matrix4f view) {
        if (appliedWeight > 0.0F) {
            view.rotateLocalZ(-appliedRoll);
        }
    }

    public static Matrix4f projection(Camera camera, Matrix4f view, Matrix4f projection) {
        // With a shader pack the projection is left unchanged and clipping goes through
        // beginShaderClip() instead.
        return needsClip(camera) && !IrisCompatibility.isShaderPackInUse()
                ? PlanarReflection.clip(projection, view, camera.getPosition(), exit.center(), exit.normal())
                : projection;
    }

    private static boolean needsClip(Camera camera) {
        // Clipping applies only while the offset is still active and the camera is within 0.005 of
        // the exit plane.
        return appliedWeight > 0.0F && exit != null && exit.distance(camera.getPosition()) < 0.005D;
    }

    public static boolean beginShaderClip(Camera camera, Matrix4f view, Matrix4f projection) {
        if (!needsClip(camera) || !IrisCompatibility.isShaderPackInUse()) {
            return false;
        }
        previousClip = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
        MirrorClipPlane.set(PlanarReflection.shaderPlane(projection, view,
                camera.getPosition(), exit.center(), exit.normal()));
        GL11.glEnable(GL11.GL_CLIP_PLANE0);
        return true;
    }

    public static void endShaderClip(boolean active) {
        if (!active) {
            return;
        }
        // The clip plane is disabled only if it was off before beginShaderClip() turned it on.
        MirrorClipPlane.clear();
        if (!previousClip) {
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
        }
    }

    private PortalCameraMotion() {}
}
