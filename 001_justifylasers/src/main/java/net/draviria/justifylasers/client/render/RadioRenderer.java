/*
 * Draws a radio entity by rendering the radio item's resource mesh at the entity's interpolated
 * physical centre, turned by the entity's interpolated orientation. It uses a quarter-block shadow
 * and a fixed entity texture path.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.entity.RadioEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class RadioRenderer extends ExtractedEntityRenderer<RadioEntity> {
    public RadioRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.25f;
    }

    @Override
    public void renderGeometry(
            RadioEntity entity, float entityYaw, float partialTick, PoseStack pose,
            ModelDrawSource consumers, int light
    ) {
        ItemStack stack = new ItemStack(ModPortals.RADIO_ITEM);
        // The physical frame's centre is made relative to the interpolated entity position,
        // because the pose is already at that position.
        Vec3 center = entity.physicalFrame(partialTick).center().subtract(entity.getPosition(partialTick));
        pose.pushPose();
        // The finally block pops the pose even if rendering throws, which keeps the pose stack
        // balanced for the caller.
        try {
            pose.translate(center.x, center.y, center.z);
            pose.mulPose(entity.orientation(partialTick));
            // This runs after the rotation, so the mesh point (0.5, 0.203125, 0.5) of the
            // block-sized mesh sits on the rotated centre.
            pose.translate(-0.5, -0.203125, -0.5);
            ResourceItemMeshes.render(stack, pose, consumers, light,
                    OverlayTexture.NO_OVERLAY, null, -1);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public Identifier getTexture(RadioEntity entity) {
        return GameVersion.id("justify_portal_gun", "textures/entity/radio.png");
    }
}
