/*
 * Draws a radio entity by rendering the radio item mesh at the entity's interpolated physical
 * centre and orientation. It then hands over to the base entity renderer.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.entity.RadioEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class RadioRenderer extends EntityRenderer<RadioEntity> {
    /**
     * One stack per renderer instance, reused on every frame instead of being built for each draw.
     */
    private final ItemStack stack = new ItemStack(ModPortals.RADIO_ITEM);

    public RadioRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.25F;
    }

    @Override
    public void render(RadioEntity radio, float yaw, float delta, PoseStack matrices, MultiBufferSource consumers, int light) {
        // The pose stack already sits at the entity's interpolated position. Subtracting that
        // position turns the physical frame centre into a local offset.
        Vec3 center = radio.physicalFrame(delta).center().subtract(radio.getPosition(delta));
        matrices.pushPose();
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(radio.orientation(delta));
            // After the rotation, this shift puts model point (0.5, 0.203125, 0.5) on the rotation
            // pivot.
            matrices.translate(-0.5, -0.203125, -0.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light, OverlayTexture.NO_OVERLAY, null, -1);
        } finally {
            matrices.popPose();
        }
        super.render(radio, yaw, delta, matrices, consumers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(RadioEntity radio) {
        return GameVersion.id("justify_portal_gun", "textures/entity/radio.png");
    }
}
