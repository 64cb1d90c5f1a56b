// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack: a stack of pose and normal matrices over joml.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        poses.push(poses.peek().copy());
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.peek().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.pose.scale(x, y, z);
        // Minecraft also treats equal magnitudes with mixed signs, such as (-2, 2, 2), as uniform
        // and only flips signs; here they take the reciprocal branch.
        if (x == y && y == z) {
            // Uniform scaling only flips the normals' direction when negative.
            if (x < 0) pose.normal.scale(-1f);
            return;
        }
        pose.normal.scale(1f / x, 1f / y, 1f / z);
    }

    public void mulPose(Quaternionfc rotation) {
        Pose pose = poses.peek();
        pose.pose.rotate(rotation);
        pose.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        Pose pose = poses.peek();
        pose.pose.mul(matrix);
        pose.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f destination) {
            // Always normalizes, where Minecraft skips it while its normal matrix holds only
            // rotations and uniform scales.
            return normal.transform(x, y, z, destination).normalize();
        }

        public Vector3f transformNormal(Vector3fc normal, Vector3f destination) {
            return transformNormal(normal.x(), normal.y(), normal.z(), destination);
        }
    }
}
