/*
 * Draws a 0.9-block cube centred on the current pose origin as six textured quads. The south face
 * uses the front texture and every other face uses the side texture, with an active or inactive
 * variant chosen by the flag. Each face asks the draw source for its own cutout buffer, so faces
 * with different textures land in separate layers.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.RenderVersion;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public final class DefaultCubeModel {
    public static void render(PoseStack pose, ModelDrawSource buffers, int light, boolean active) {
        for (Direction face : Direction.values()) {
            String kind = face == Direction.SOUTH ? "front" : "side";
            Identifier texture = GameVersion.id(
                    "justifylasers",
                    "textures/entity/default_cube/cubediscouragement" + kind + (active ? "active" : "inactive") + ".png");
            VertexConsumer vertices = buffers.getBuffer(RenderTypes.entityCutoutCull(texture));
            Vec3 n = Vec3.atLowerCornerOf(face.getUnitVec3i());
            // u and v span the face plane. Because v = n × u, u × v equals n, so the corners below
            // run counterclockwise when seen from outside and survive culling. For NORTH, u =
            // (-1,0,0) and v = (0,1,0).
            Vec3 u = face.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(n);
            Vec3 v = n.cross(u);
            Vec3 origin = n.scale(0.45);
            for (int i = 0; i < 4; i++) {
                double horizontal = i == 0 || i == 3 ? -1 : 1;
                double vertical = i < 2 ? -1 : 1;
                Vec3 p = origin.add(u.scale(horizontal * 0.45)).add(v.scale(vertical * 0.45));
                RenderVersion.endVertex(RenderVersion.normal(vertices.addVertex(pose.last().pose(), (float) p.x, (float) p.y, (float) p.z)
                        .setColor(255, 255, 255, 255)
                        .setUv((float) (horizontal + 1) / 2, (float) (1 - vertical) / 2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light), pose.last().normal(), (float) n.x, (float) n.y, (float) n.z));
            }
        }
    }

    private DefaultCubeModel() {
    }
}
