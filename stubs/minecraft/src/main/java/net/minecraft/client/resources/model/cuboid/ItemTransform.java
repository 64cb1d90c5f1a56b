// Stand-in for Minecraft's net.minecraft.client.resources.model.cuboid.ItemTransform: a display transform in degrees, blocks and scale.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    public void apply(boolean leftHand, PoseStack pose) {
        float sign = leftHand ? -1.0F : 1.0F;
        pose.translate(sign * translation.x(), translation.y(), translation.z());
        pose.mulPose(new Quaternionf().rotationXYZ((float) Math.toRadians(rotation.x()),
                (float) Math.toRadians(sign * rotation.y()), (float) Math.toRadians(sign * rotation.z())));
        pose.scale(scale.x(), scale.y(), scale.z());
    }
}
