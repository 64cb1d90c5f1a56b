/*
 * Maps camera state through a pair of portal frames. rotation packs the entry-to-exit transform of
 * the three unit axes into a 4x4 matrix. create moves the eye and view through that rotation, then
 * clips the projection at the exit plane to build a PlanarReflection.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import net.draviria.justifylasers.loader.forge.portal.PortalFrame;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Builds the rotation between paired portals and the virtual camera that looks out of the exit portal. */
public final class PortalView {
    /**
     * Each transformed unit axis fills one group of four arguments. JOML's constructor takes
     * column-major order, so right, up and out become the matrix columns, with no translation.
     */
    public static Matrix4f rotation(PortalFrame entry, PortalFrame exit) {
        Vec3 right = entry.transformVector(exit, new Vec3(1, 0, 0));
        Vec3 up = entry.transformVector(exit, new Vec3(0, 1, 0));
        Vec3 out = entry.transformVector(exit, new Vec3(0, 0, 1));
        return new Matrix4f((float) right.x, (float) right.y, (float) right.z, 0,
                (float) up.x, (float) up.y, (float) up.z, 0,
                (float) out.x, (float) out.y, (float) out.z, 0,
                0, 0, 0, 1);
    }

    public static PlanarReflection create(Vec3 eye, Matrix4f view, Matrix4f projection, PortalFrame entry, PortalFrame exit) {
        Vec3 remoteEye = entry.transformPoint(exit, eye);
        // The transposed rotation is multiplied onto a copy of view, so the caller's matrix is
        // left unchanged.
        Matrix4f remoteView = new Matrix4f(view).mul(rotation(entry, exit).transpose());
        Matrix4f clipped = PlanarReflection.clip(projection, remoteView, remoteEye, exit.center(), exit.normal());
        return new PlanarReflection(remoteEye, remoteView, clipped,
                new Matrix4f(projection).mul(new Matrix4f(clipped).invert()));
    }

    private PortalView() {
    }
}
