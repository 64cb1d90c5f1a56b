/*
 * Handles the first-person camera after a player crosses a portal. `crossed` records an eye offset
 * (the pre-crossing eye carried through the link), a roll angle between the carried and current up
 * vectors, and the start tick. `weight` fades from 1 to 0 over 7 ticks. `offset` applies that
 * weight for the main, non-detached camera and stores `appliedWeight`/`appliedRoll`, which
 * `rotateView`, `roll` and the clip methods read later in the frame, so `offset` must run first.
 * While the eased camera is within 0.005 of the exit plane, geometry behind the exit is clipped,
 * by projection or by a GL clip plane when a shader pack is in use.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.draviria.justifylasers.loader.neoforge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.neoforge.client.compat.MirrorClipPlane;
import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.draviria.justifylasers.loader.neoforge.portal.PortalTraversal;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Eases the first-person camera offset and roll back to normal after the player crosses a portal. */
public final class PortalCameraMotion {

    /**
     * Static state shared by all methods. Only one transition is tracked at a time, and a new
     * crossing overwrites the previous one.
     */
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
        appliedWeight = 0.0f;
        appliedRoll = 0.0f;
        roll = 0.0f;
    }

    public static void crossed(PortalTraversal.Transit transit) {
        Entity entity = transit.entity();
        // The current residual of any running transition, taken at partial tick 0, is carried
        // through the new portal so that chained crossings do not jump.
        Vec3 previous = offset.scale(weight(0.0f));
        // The eye position is expressed relative to the bounding-box center before being
        // transformed by the link.
        Vec3 eye = entity.getEyePosition().subtract(entity.getBoundingBox().getCenter());
        offset = transit.link().entry().transformVector(transit.link().exit(), eye.add(previous)).subtract(eye)
                .subtract(transit.alignment());
        Vec3 exitUp = transit.link().entry().transformVector(transit.link().exit(),
                up(transit.yaw(), transit.pitch()));
        Vec3 entryUp = up(entity.getYRot(), entity.getXRot());
        double yaw = Math.toRadians(entity.getYRot());
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        // Roll is the angle of the carried up vector, measured from the current up vector toward
        // the horizontal right vector. If the two up vectors match, the roll is 0.
        roll = (float) Math.atan2(exitUp.dot(right), exitUp.dot(entryUp));
        player = entity;
        exit = transit.link().exit();
        started = entity.tickCount;
    }

    /**
     * Camera up vector for a yaw and pitch; at pitch 0 it is (0,1,0) for any yaw.
     */
    private static Vec3 up(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        return new Vec3(-Math.sin(yawRadians) * Math.sin(pitchRadians), Math.cos(pitchRadians),
                Math.cos(yawRadians) * Math.sin(pitchRadians));
    }

    private static float weight(float partialTick) {
        // Returns no effect once the tracked player is gone, removed or no longer the local
        // player.
        if (player == null || player != Minecraft.getInstance().player || player.isRemoved()) return 0.0f;
        float elapsed = (player.tickCount + partialTick - started) / 7.0f;
        float t = Math.max(0.0f, Math.min(1.0f, elapsed));
        // Smoothstep ease-out over 7 ticks. At 3.5 ticks, t = 0.5 gives 0.25 × 2 = 0.5, so the
        // weight is 0.5; from 7 ticks on it is 0.
        return 1.0f - t * t * (3.0f - 2.0f * t);
    }

    public static Vec3 offset(Camera camera, float partialTick) {
        if (WorldViewCapture.rendering()
                || camera != Minecraft.getInstance().gameRenderer.mainCamera()) return Vec3.ZERO;
        // The applied values are reset before the detached check, so third-person view leaves no
        // stale roll for `rotateView` or `roll`.
        appliedWeight = 0.0f;
        appliedRoll = 0.0f;
        if (camera.isDetached()) return Vec3.ZERO;
        appliedWeight = weight(partialTick);
        appliedRoll = roll * appliedWeight;
        return offset.scale(appliedWeight);
    }

    public static void rotateView(Matrix4f matrix) {
        if (appliedWeight > 0.0f) matrix.rotateLocalZ(-appliedRoll);
    }

    public static float roll(Camera camera) {
        if (WorldViewCapture.rendering()
                || camera != Minecraft.getInstance().gameRenderer.mainCamera() || appliedWeight <= 0.0f) return 0.0f;
        return appliedRoll;
    }

    public static Matrix4f projection(Camera camera, Matrix4f view, Matrix4f projection) {
        return needsClip(camera) && !IrisCompatibility.isShaderPackInUse()
                ? PlanarReflection.clip(projection, view, camera.position(), exit.center(), exit.normal()) : projection;
    }

    private static boolean needsClip(Camera camera) {
        return appliedWeight > 0.0f && exit != null && exit.distance(camera.position()) < 0.005;
    }

    public static boolean beginShaderClip(Camera camera, Matrix4f view, Matrix4f projection) {
        if (!needsClip(camera) || !IrisCompatibility.isShaderPackInUse()) return false;
        // The prior enabled state is remembered so that `endShaderClip` leaves the clip plane as
        // it found it.
        previousClip = GL11.glIsEnabled(GL11.GL_CLIP_PLANE0);
        MirrorClipPlane.set(PlanarReflection.shaderPlane(projection, view, camera.position(), exit.center(),
                exit.normal()));
        GL11.glEnable(GL11.GL_CLIP_PLANE0);
        return true;
    }

    /**
     * `enabled` is the value returned by `beginShaderClip`; when it is false, nothing was set up.
     */
    public static void endShaderClip(boolean enabled) {
        if (!enabled) return;
        MirrorClipPlane.clear();
        if (!previousClip) GL11.glDisable(GL11.GL_CLIP_PLANE0);
    }

    private PortalCameraMotion() {
    }
}
