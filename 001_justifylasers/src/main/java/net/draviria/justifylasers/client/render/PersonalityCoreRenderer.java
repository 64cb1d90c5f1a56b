/*
 * Draws the personality core entity as a posed item mesh taken from ModPortals.WHEATLEY_ITEM. The
 * mesh is centred on the entity's physical frame, rotated by its orientation, and its eyelids
 * follow a periodic blink. Opaque geometry is drawn right away, and the same pose is queued on
 * OpticalMeshRenderer for its separate optical pass.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PersonalityCoreRenderer extends ExtractedEntityRenderer<PersonalityCoreEntity> {
    public PersonalityCoreRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4F;
    }

    @Override
    public void renderGeometry(PersonalityCoreEntity entity, float yaw, float tickDelta,
            PoseStack matrices, ModelDrawSource consumers, int light) {
        ItemStack item = new ItemStack(ModPortals.WHEATLEY_ITEM);
        // This is the frame centre as an offset from the entity's interpolated position, so the
        // first translation below moves from the render origin onto that centre.
        Vec3 center = entity.physicalFrame(tickDelta).center().subtract(entity.getPosition(tickDelta));
        ItemMeshRig.Pose pose = ResourceItemMeshes.pose(item, 0F, 0F);
        double seconds = (entity.tickCount + tickDelta) / 20.0F;
        // A cosine clamped at zero and raised to the 40th power stays near 0 most of the time and
        // spikes only close to each peak, roughly every 2π/1.18 ≈ 5.3 s. For example, cos 0.99
        // gives about 0.67 and cos 0.95 gives only about 0.13.
        float blink = (float) Math.pow(Math.max(0, Math.cos(seconds * 1.18)), 40);
        // The upper lid turns about X by up to 0.7 rad and the lower lid by up to 0.55 rad with
        // the opposite sign, both scaled by the same blink value.
        pose = ResourceItemMeshes.turnPose(item, pose, "eyelid_upper_main", new Vector3f(1F, 0F, 0F), blink * 0.7F);
        pose = ResourceItemMeshes.turnPose(item, pose, "eyelid_lower_main", new Vector3f(1F, 0F, 0F), -blink * 0.55F);
        matrices.pushPose();
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(entity.orientation(tickDelta));
            // Translating to the centre, rotating, then shifting by −(0.5, 0.45, 0.5) makes the
            // orientation pivot around that point in mesh space.
            matrices.translate(-0.5, -0.45, -0.5);
            ResourceItemMeshes.render(item, matrices, consumers, light, OverlayTexture.NO_OVERLAY, pose, -1,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            OpticalMeshRenderer.queue(item, matrices, light, OverlayTexture.NO_OVERLAY, pose);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public Identifier getTexture(PersonalityCoreEntity entity) {
        return GameVersion.id("justify_portal_gun",
                "textures/entity/portal107/wheatley/personality_sphere.png");
    }
}
