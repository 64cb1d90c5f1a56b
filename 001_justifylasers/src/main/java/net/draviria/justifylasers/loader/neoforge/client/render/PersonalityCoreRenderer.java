/*
 * Draws the personality core entity from its item mesh, centred on its physics frame and turned by
 * its orientation. Both eyelids blink on a timer. Opaque parts are drawn at once and translucent
 * ones are queued with OpticalMeshRenderer.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PersonalityCoreRenderer extends ExtractedEntityRenderer<PersonalityCoreEntity> {
    public PersonalityCoreRenderer(EntityRendererProvider.Context c) {
        super(c);
        this.shadowRadius = 0.4F;
    }

    @Override
    public void renderGeometry(PersonalityCoreEntity core, float yaw, float delta, PoseStack m, ModelDrawSource c, int light) {
        ItemStack stack = new ItemStack(ModPortals.WHEATLEY_ITEM);
        // Offset from the entity's interpolated position to the centre of its physical frame, so
        // the model follows the physics body.
        Vec3 center = core.physicalFrame(delta).center().subtract(core.getPosition(delta));
        ItemMeshRig.Pose pose = ResourceItemMeshes.pose(stack, 0.0F, 0.0F);
        // Converts ticks to seconds at 20 ticks per second.
        double time = (core.tickCount + delta) / 20.0F;
        // cos raised to the 40th power stays near 0 except close to its peaks, giving a brief
        // blink about every 5.3 seconds; for example 0.9^40 ≈ 0.015.
        float blink = (float) Math.pow(Math.max(0.0, Math.cos(time * 1.18)), 40.0);
        // At full blink the upper lid turns 0.70 radians about X, and the lower lid turns 0.55
        // radians the opposite way.
        pose = ResourceItemMeshes.turnPose(stack, pose,
            "eyelid_upper_main", new Vector3f(1.0F, 0.0F, 0.0F), blink * 0.70F);
        pose = ResourceItemMeshes.turnPose(stack, pose,
            "eyelid_lower_main", new Vector3f(1.0F, 0.0F, 0.0F), -blink * 0.55F);
        m.pushPose();
        try {
            m.translate(center.x, center.y, center.z);
            m.mulPose(core.orientation(delta));
            // Applied after the rotation, so the model turns about the frame centre rather than
            // its corner.
            m.translate(-0.5, -0.45, -0.5);
            ResourceItemMeshes.render(stack, m, c, light,
                OverlayTexture.NO_OVERLAY, pose, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
            OpticalMeshRenderer.queue(stack, m, light, OverlayTexture.NO_OVERLAY, pose);
        } finally { m.popPose(); }
    }

    @Override
    public Identifier getTexture(PersonalityCoreEntity core) {
        return GameVersion.id("justify_portal_gun",
            "textures/entity/portal107/wheatley/personality_sphere.png");
    }
}
