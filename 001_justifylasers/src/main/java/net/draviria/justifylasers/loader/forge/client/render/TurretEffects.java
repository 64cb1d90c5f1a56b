/*
 * Draws turret laser beams in world space each frame. For each enabled turret, a traced TurretRay
 * path is cached and reused until the turret's tick changes or, for animated models, until the
 * partial tick changes. Each leg of the path is drawn as a thin, camera-facing ribbon, with a
 * wider overlay and two short muzzle flashes while the turret is flashing.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.client.compat.IrisCompatibility;
import net.draviria.justifylasers.loader.forge.entity.TurretEntity;
import net.draviria.justifylasers.loader.forge.laser.CubeOptics;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.draviria.justifylasers.loader.forge.turret.TurretRay;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TurretEffects {
    /**
     * Records the tick and partial tick the legs were traced at, so render can tell when the cache
     * is stale.
     */
    private record Path(int tick, float delta, List<TurretRay.Leg> legs) {}
    /**
     * A weak map lets an entry be dropped once its turret is no longer referenced elsewhere, so
     * nothing removes entries by hand.
     */
    private static final Map<TurretEntity, Path> paths = new WeakHashMap<>();

    private TurretEffects() {}

    public static void render(LaserRenderFrame context) {
        // Beams are skipped in the shadow pass and when there is no buffer source.
        if (context.consumers() == null || IrisCompatibility.isRenderingShadowPass()) return;
        int count = 0;
        for (Entity entity : context.world().entitiesForRendering()) {
            if (!(entity instanceof TurretEntity turret) || turret.disabled()) continue;
            // Counts enabled turrets even if all their legs are culled later; the loop stops at
            // the 129th.
            if (++count > 128) break;
            Path path = paths.get(turret);
            boolean animated = turret.different()
                    || ClientSettings.get().turretModel
                    == ClientSettings.PortalGunModel.REALISTIC;
            // retrace once per tick, or per frame when the model is animated
            if (path == null || path.tick != turret.tickCount
                    || animated && path.delta != context.tickDelta()) {
                // By default the trace starts at the entity eye and uses the direction at partial
                // tick 1; these are replaced only when an animated pose can be sampled.
                Vec3 eye = turret.eye();
                Vec3 direction = turret.direction(1f);
                if (animated) {
                    ItemMeshRig.Pose pose = TurretPose.sample(turret, context.tickDelta());
                    if (pose != null) {
                        eye = TurretPose.socket(turret, pose, "eye", context.tickDelta());
                        if (turret.different()) {
                            // Only different turrets aim along the rig's look socket; other
                            // animated models keep the entity direction with the socket eye.
                            direction = TurretPose.socket(turret, pose, "look",
                                    context.tickDelta()).subtract(eye).normalize();
                        }
                    }
                }
                path = new Path(turret.tickCount, context.tickDelta(),
                        TurretRay.trace(turret, eye, direction, 32.0).legs());
                paths.put(turret, path);
            }
            for (TurretRay.Leg leg : path.legs) {
                // The box is padded by 0.12 so a thin beam near the screen edge is not culled too
                // early; with no frustum, every leg is drawn.
                AABB box = new AABB(leg.from(), leg.to()).inflate(0.12);
                if (context.frustum() != null && !context.frustum().isVisible(box)) continue;
                // The core beam is 0.004 wide; while flashing, a 0.014-wide overlay is drawn on
                // top of it.
                ribbon(context, leg.from(), leg.to(), 0.004, 0xFF3028, 180);
                if (turret.flashing()) ribbon(context, leg.from(), leg.to(), 0.014, 0xFFF3B0, 205);
            }
            if (turret.flashing()) {
                CubeOptics.Frame frame = turret.physicalFrame(context.tickDelta());
                Vec3 axis = turret.direction(context.tickDelta());
                // Draws two 0.28-long flashes, one on each side of the eye, offset 0.24 along the
                // turret's right vector.
                for (int sign : new int[] {-1, 1}) {
                    Vec3 start = turret.eye().add(frame.right().scale(sign * 0.24));
                    ribbon(context, start, start.add(axis.scale(0.28)), 0.055, 0xFFE3A0, 230);
                }
            }
        }
    }

    private static void ribbon(LaserRenderFrame context, Vec3 from, Vec3 to, double width,
            int color, int alpha) {
        Vec3 camera = context.camera().getPosition();
        Vec3 axis = to.subtract(from).normalize();
        // Crossing the beam with the direction to the camera gives a width vector that makes the
        // quad face the viewer; when the camera lies on the beam line, the cross product vanishes
        // and world up is used instead.
        Vec3 right = axis.cross(camera.subtract(from)).normalize().scale(width);
        if (right.lengthSqr() < 1.0e-12) {
            right = axis.cross(new Vec3(0, 1, 0)).normalize().scale(width);
        }
        VertexConsumer buffer = context.consumers().getBuffer(LaserRenderLayers.SHADER_BEAM_HALO);
        Matrix4f matrix = context.matrixStack().last().pose();
        for (Vec3 p : new Vec3[] {from.subtract(right), from.add(right), to.add(right),
                to.subtract(right)}) {
            // Positions are made camera-relative before going through the pose matrix.
            Vec3 v = p.subtract(camera);
            buffer.addVertex(matrix, (float) v.x, (float) v.y, (float) v.z)
                    .setColor(color >> 16 & 255, color >> 8 & 255, color & 255, alpha);
            RenderVersion.endVertex(buffer);
        }
    }
}
