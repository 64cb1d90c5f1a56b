/*
 * Maps a camera through an entry portal to its exit: rotation carries the basis vectors through
 * the frames' transform, and create moves the eye, rotates the view and clips the projection at
 * the exit plane.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.draviria.justifylasers.loader.neoforge.portal.PortalFrame;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Computes the remote eye, view and clipped projection seen through a linked portal. */
public final class PortalView {
    /**
     * JOML's 16-value constructor is column-major, so the columns are the transformed x, y and z
     * axes.
     */
    public static Matrix4f rotation(PortalFrame entry, PortalFrame exit) {
        var x = entry.transformVector(exit, new Vec3(1, 0, 0));
        var y = entry.transformVector(exit, new Vec3(0, 1, 0));
        var z = entry.transformVector(exit, new Vec3(0, 0, 1));
        return new Matrix4f((float) x.x, (float) x.y, (float) x.z, 0,
                (float) y.x, (float) y.y, (float) y.z, 0,
                (float) z.x, (float) z.y, (float) z.z, 0, 0, 0, 0, 1);
    }

    public static PlanarReflection create(Vec3 eye, Matrix4f view, Matrix4f projection,
                                          PortalFrame entry, PortalFrame exit) {
        return create(eye, view, projection, entry, exit,
                RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
    }

    public static PlanarReflection create(Vec3 eye, Matrix4f view, Matrix4f projection,
                                          PortalFrame entry, PortalFrame exit, boolean zeroToOne) {
        // The overload without zeroToOne takes it from the render device's depth range.
        var remoteEye = entry.transformPoint(exit, eye);
        // For an orthonormal rotation the transpose is its inverse, so exit-side directions are
        // turned back before the player's view applies.
        var remoteView = new Matrix4f(view).mul(rotation(entry, exit).transpose());
        var clipped = PlanarReflection.clip(projection, remoteView, remoteEye,
                exit.center(), exit.normal(), zeroToOne);
        // The last matrix is projection times the inverted clipped projection.
        return new PlanarReflection(remoteEye, remoteView, clipped,
                new Matrix4f(projection).mul(new Matrix4f(clipped).invert()));
    }

    private PortalView() {}
}
