/*
 * Builds the camera for a planar mirror. The eye is mirrored across the plane and a Householder
 * reflection is appended to the view matrix. The projection's near plane is then replaced by the
 * mirror plane using oblique clipping, so anything between the reflected eye and the mirror is cut
 * away. The no-flag overloads read the depth range (0..1 or −1..1) from the render device, and
 * shaderPlane exposes the same plane in clip space for the shader-clip path.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.draviria.justifylasers.laser.MirrorGeometry;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** A view reflected across a mirror plane, with its projection clipped at that plane. */
public record PlanarReflection(
        Vec3 eye,
        Matrix4f view,
        Matrix4f projection,
        /** Maps the clipped projection's clip space back to the original projection. */
        Matrix4f depthToMain) {

    public static PlanarReflection create(Vec3 eye, Matrix4f view,
            Matrix4f projection, Vec3 center, Vec3 normal) {
        return create(eye, view, projection, center, normal,
                RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
    }

    public static PlanarReflection create(Vec3 eye, Matrix4f view,
            Matrix4f projection, Vec3 center, Vec3 normal, boolean zeroToOne) {
        Vec3 reflectedEye = MirrorGeometry.reflectPoint(eye, center, normal);
        // The reflection matrix has no translation, so it mirrors across a plane through the
        // origin with this normal; the eye point is reflected on its own above.
        Matrix4f reflectedView = new Matrix4f(view).mul(reflection(normal));
        Vec3 surfaceToEye = eye.subtract(center);
        // Picks the normal that faces the real eye. For example, with normal (0,0,1) and an eye 2
        // units behind the surface at z −2, the dot product is negative and (0,0,−1) is used.
        Vec3 cameraSide = surfaceToEye.dot(normal) > 0 ? normal : normal.reverse();
        Matrix4f reflectedProjection = clip(projection, reflectedView, reflectedEye, center, cameraSide, zeroToOne);
        Matrix4f mainProjection = new Matrix4f(projection);
        // depthToMain = original projection × inverse of the clipped projection, which maps clip
        // coordinates of the reflected pass into the main projection's clip space.
        Matrix4f depth = mainProjection.mul(new Matrix4f(reflectedProjection).invert());
        return new PlanarReflection(reflectedEye, reflectedView, reflectedProjection, depth);
    }

    /**
     * Builds I − 2nnᵀ in the upper 3×3 and leaves the rest as identity. This is only a true
     * reflection for a unit normal; for example, n = (0,1,0) gives diag(1, −1, 1).
     */
    public static Matrix4f reflection(Vec3 n) {
        float x = (float) n.x;
        float y = (float) n.y;
        float z = (float) n.z;
        return new Matrix4f()
                .m00(1 - 2 * x * x).m01(-2 * x * y).m02(-2 * x * z)
                .m10(-2 * y * x).m11(1 - 2 * y * y).m12(-2 * y * z)
                .m20(-2 * z * x).m21(-2 * z * y).m22(1 - 2 * z * z);
    }

    public static Matrix4f clip(Matrix4f projection, Matrix4f view, Vec3 eye, Vec3 center, Vec3 observerSide) {
        return clip(projection, view, eye, center, observerSide,
                RenderSystem.getDevice().getDeviceInfo().isZZeroToOne());
    }

    public static Matrix4f clip(Matrix4f projection, Matrix4f view, Vec3 eye, Vec3 center, Vec3 observerSide,
            boolean zeroToOne) {
        Vector4f plane = viewPlane(view, eye, center, observerSide);
        // Oblique clipping is applied only when the view origin lies on the negative side of the
        // plane (w below about zero); otherwise an unchanged copy is returned.
        if (plane.w >= -1.0E-6F) return new Matrix4f(projection);
        // q is the clip-space point with the plane's x and y signs and the near depth value (0 or
        // −1), taken back into view space through the inverse projection.
        Vector4f q = new Matrix4f(projection).invert().transform(new Vector4f(
                Math.signum(plane.x),
                Math.signum(plane.y),
                zeroToOne ? 0.0F : -1.0F,
                1.0F));
        float denominator = plane.dot(q);
        // A near-zero or negative denominator would blow up or flip the scale, so the unchanged
        // projection is returned instead.
        if (denominator <= 1.0E-6F) return new Matrix4f(projection);
        plane.mul((zeroToOne ? 1.0F : 2.0F) / denominator);
        // In JOML's column-row naming, m02..m32 form the third row. Setting it to the fourth row
        // minus the scaled plane makes clip z follow the plane, and the factor 1 or 2 matches the
        // depth range.
        return new Matrix4f(projection)
                .m02(projection.m03() - plane.x)
                .m12(projection.m13() - plane.y)
                .m22(projection.m23() - plane.z)
                .m32(projection.m33() - plane.w);
    }

    /** Returns the mirror plane in clip space, for use as a shader clip plane. */
    public static Vector4f shaderPlane(Matrix4f projection, Matrix4f view, Vec3 eye, Vec3 center, Vec3 observerSide) {
        // Planes transform by the inverse transpose of the point matrix, so this carries the
        // view-space plane into clip space.
        return new Matrix4f(projection).invert().transpose().transform(viewPlane(view, eye, center, observerSide));
    }

    /**
     * The constant term n·(eye − center) describes the plane over positions measured from the eye,
     * so it passes through center, and it is positive at the eye when the eye is on the observer
     * side.
     */
    private static Vector4f viewPlane(Matrix4f view, Vec3 eye, Vec3 center, Vec3 observerSide) {
        Vec3 n = observerSide;
        // The plane is shifted slightly past the surface before being moved into view space.
        double epsilon = 0.006;
        Vector4f world = new Vector4f(
                (float) n.x, (float) n.y, (float) n.z,
                (float) (n.dot(eye.subtract(center)) - epsilon));
        return new Matrix4f(view).invert().transpose().transform(world);
    }
}
