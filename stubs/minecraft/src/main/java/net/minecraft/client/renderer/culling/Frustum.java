// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum: real box culling over joml's frustum planes.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
    private final Matrix4f matrix = new Matrix4f();
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4fc view, Matrix4fc projection) {
        matrix.set(projection).mul(view);
        intersection.set(matrix);
    }

    public Frustum() {
        this(new Matrix4f(), new Matrix4f());
    }

    public void set(Frustum other) {
        matrix.set(other.matrix);
        intersection.set(matrix);
        camX = other.camX;
        camY = other.camY;
        camZ = other.camZ;
    }

    public void prepare(double x, double y, double z) {
        camX = x;
        camY = y;
        camZ = z;
    }

    public boolean isVisible(AABB box) {
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
