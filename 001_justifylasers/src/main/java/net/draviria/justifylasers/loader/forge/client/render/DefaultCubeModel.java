/*
 * Draws a unit-sized cube as six textured quads, one per direction, each a 0.9-wide square pushed
 * 0.45 out along its face normal. The south face uses the "front" texture and the other five use
 * "side", and the active flag picks the active or inactive variant.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.platform.RenderVersion;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

public final class DefaultCubeModel {
    public static void render(PoseStack pose, MultiBufferSource consumers, int light, boolean active) {
        for (Direction side : Direction.values()) {
            // For example, the south face with active true gives "cubediscouragementfrontactive",
            // and every other face with active false gives "cubediscouragementsideinactive".
            String file = "cubediscouragement" + (side == Direction.SOUTH ? "front" : "side") + (active ? "active" : "inactive");
            ResourceLocation tex=GameVersion.id("justifylasers","textures/entity/default_cube/" +file + ".png");
            VertexConsumer buffer = consumers.getBuffer(RenderType.entityCutout(tex));
            Vec3 n = Vec3.atLowerCornerOf(side.getNormal());
            // For up and down faces, crossing the up vector with the normal would give a zero
            // vector, so those faces take X as their tangent. v2 = n × u then completes a
            // right-angled basis in the face plane.
            Vec3 u = side.getAxis() == Direction.Axis.Y ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0).cross(n);
            Vec3 v2 = n.cross(u);
            Vec3 c = n.scale(0.45);
            for (int i = 0; i < 4; i++) {
                // i runs through (x, y) = (-1,-1), (1,-1), (1,1), (-1,1), walking the square's
                // corners in order. The UV maps x from -1..1 to 0..1 and flips y, so y=1 lands on
                // v=0, the top of the texture.
                double x = (i == 0 || i == 3) ? -1 : 1, y = i < 2 ? -1 : 1;
                Vec3 p = c.add(u.scale(x * 0.45)).add(v2.scale(y * 0.45));
                RenderVersion.endVertex(RenderVersion.normal(buffer.addVertex(pose.last().pose(), (float) p.x, (float) p.y, (float) p.z).setColor(255, 255, 255, 255).setUv((float) (x + 1) / 2, (float) (1 - y) / 2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light), pose.last().normal(), (float) n.x, (float) n.y, (float) n.z));
            }
        }
    }

    private DefaultCubeModel() {
    }
}
