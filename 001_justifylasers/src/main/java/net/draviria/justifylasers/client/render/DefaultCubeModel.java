/*
 * Draws a cube as six textured quads, one for each direction, centred on the current pose origin.
 * The south face uses the front texture and the other five use the side texture, and each picks an
 * active or inactive variant. For each face the loop builds two in-plane axes from the face normal
 * and emits four corners at ±0.45 along them, pushed 0.45 out along the normal. The cube therefore
 * spans -0.45 to 0.45 on every axis.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class DefaultCubeModel {
    public static void render(PoseStack pose, ModelDrawSource consumers,
                              int light, boolean active) {
        for (var side : Direction.values()) {
            var name = "cubediscouragement" + (side == Direction.SOUTH ? "front" : "side")
                    + (active ? "active" : "inactive");
            VertexConsumer builder = consumers.getBuffer(RenderTypes.entityCutoutCull(GameVersion.id(
                    "justifylasers", "textures/entity/default_cube/" + name + ".png")));
            var normal = Vec3.atLowerCornerOf(side.getUnitVec3i());
            // Up × normal would be zero for the up and down faces, so those use +X instead.
            // Example for south, normal (0,0,1): x = (0,1,0)×(0,0,1) = (1,0,0), and y = normal×x =
            // (0,1,0).
            var x = side.getAxis() == Direction.Axis.Y
                    ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(normal);
            var y = normal.cross(x);
            var center = normal.scale(0.45);
            for (int vertex = 0; vertex < 4; vertex++) {
                // Corners run (u,v) = (-1,-1), (1,-1), (1,1), (-1,1) around the face. The UV
                // mapping below gives (0,1), (1,1), (1,0), (0,0), so texture V is flipped and the
                // top of the image sits at +y.
                double u = vertex == 0 || vertex == 3 ? -1 : 1;
                double v = vertex < 2 ? -1 : 1;
                var position = center.add(x.scale(u * 0.45)).add(y.scale(v * 0.45));
                var quad = builder.addVertex(pose.last().pose(), (float) position.x,
                        (float) position.y, (float) position.z)
                        .setColor(255, 255, 255, 255)
                        .setUv((float) (u + 1) / 2F, (float) (1 - v) / 2F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light);
                // Each vertex is finished with the face normal and the pose's normal matrix, so
                // lighting follows the pose rotation.
                RenderVersion.endVertex(RenderVersion.normal(
                        quad, pose.last().normal(),
                        (float) normal.x, (float) normal.y, (float) normal.z));
            }
        }
    }

    private DefaultCubeModel() {
    }
}
