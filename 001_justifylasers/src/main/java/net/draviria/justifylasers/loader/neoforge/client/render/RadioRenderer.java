/*
 * Draws a radio entity by rendering the radio item's resource mesh at the entity's physical frame,
 * oriented by the entity's orientation at the partial tick, with a shadow radius of 0.25.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.entity.RadioEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class RadioRenderer extends ExtractedEntityRenderer<RadioEntity> {
    public RadioRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = .25f;
    }

    @Override
    public void renderGeometry(RadioEntity radio, float yaw, float partial, PoseStack matrices, ModelDrawSource consumers, int light) {
        // A new radio item stack is created on every call and is used only to pick the resource
        // mesh.
        ItemStack stack = new ItemStack(ModPortals.RADIO_ITEM);
        // The offset from the entity's position to the physical frame's centre, both taken at the
        // partial tick, makes the mesh follow the physical body even when that centre is away from
        // the entity position.
        Vec3 offset = radio.physicalFrame(partial).center().subtract(radio.getPosition(partial));
        matrices.pushPose();
        // The finally block keeps pushPose and popPose balanced even if rendering throws.
        try {
            matrices.translate(offset.x, offset.y, offset.z);
            matrices.mulPose(radio.orientation(partial));
            // Moving by -0.5 on x and z centres the unit-block mesh on the rotation pivot. The y
            // shift sets how high the pivot sits inside the mesh.
            matrices.translate(-.5, -0.203125, -.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light, OverlayTexture.NO_OVERLAY, null, -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public Identifier getTexture(RadioEntity radio) {
        return GameVersion.id("justify_portal_gun", "textures/entity/radio.png");
    }
}
