/*
 * Computes the camera for a view through a portal: the eye and orientation moved from the entrance
 * frame to the exit frame, plus a projection fitted to the exit plane. `rotation` supplies the
 * orientation change used by `create`.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.draviria.justifylasers.portal.PortalFrame;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class PortalView {
    /**
     * Columns are the images of the three unit axes under the portal transform, since JOML's
     * constructor takes column-major order.
     */
    public static Matrix4f rotation(PortalFrame entrance, PortalFrame exit) {
        Vec3 xAxis = entrance.transformVector(exit, new Vec3(1, 0, 0));
        Vec3 yAxis = entrance.transformVector(exit, new Vec3(0, 1, 0));
        Vec3 zAxis = entrance.transformVector(exit, new Vec3(0, 0, 1));
        return new Matrix4f(
                (float) xAxis.x, (float) xAxis.y, (float) xAxis.z, 0,
                (float) yAxis.x, (float) yAxis.y, (float) yAxis.z, 0,
                (float) zAxis.x, (float) zAxis.y, (float) zAxis.z, 0,
                0, 0, 0, 1
        );
    }

    public static PlanarReflection create(Vec3 eye, Matrix4f view, Matrix4f projection,
                                          PortalFrame entrance, PortalFrame exit) {
        // Uses the device's clip-depth convention.
        return create(eye, view, projection, entrance, exit, RenderSystem.getDevice()
                .getDeviceInfo().isZZeroToOne());
    }

    public static PlanarReflection create(Vec3 eye, Matrix4f view, Matrix4f projection,
                                          PortalFrame entrance, PortalFrame exit,
                                          boolean zeroToOneClipDepth) {
        Vec3 remoteEye = entrance.transformPoint(exit, eye);
        // The transpose inverts `rotation` when its columns are orthonormal, so it turns the view
        // toward the exit.
        Matrix4f remoteView = new Matrix4f(view).mul(rotation(entrance, exit).transpose());
        Matrix4f fitted = PlanarReflection.clip(projection, remoteView, remoteEye,
                exit.center(), exit.normal(), zeroToOneClipDepth);
        // The last matrix maps fitted clip space back to the given projection.
        return new PlanarReflection(remoteEye, remoteView, fitted,
                new Matrix4f(projection).mul(new Matrix4f(fitted).invert()));
    }

    private PortalView() {
    }
}
