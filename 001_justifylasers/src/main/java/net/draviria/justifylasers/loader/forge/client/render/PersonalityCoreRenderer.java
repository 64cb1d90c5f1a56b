/*
 * Renders the personality core entity as the resource mesh of one fixed item. The mesh is placed
 * at the entity's physical frame centre and turned by its orientation, and the eyelids are rotated
 * on a periodic blink. Opaque materials are drawn immediately, translucent ones are queued on
 * OpticalMeshRenderer, and then the base entity rendering runs.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.entity.PersonalityCoreEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class PersonalityCoreRenderer extends EntityRenderer<PersonalityCoreEntity> {
    /**
     * One stack is reused on every frame, since only its mesh and materials are needed.
     */
    private final ItemStack stack = new ItemStack(ModPortals.WHEATLEY_ITEM);

    public PersonalityCoreRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0.4F;
    }

    @Override public void render(PersonalityCoreEntity entity, float yaw, float partial,
                                 PoseStack matrices, MultiBufferSource consumers, int light) {
        // Render from the physical frame's centre, relative to the entity position.
        var frame = entity.physicalFrame(partial);
        // The pose stack starts at the entity's interpolated position, so the centre is taken
        // relative to that position.
        Vec3 center = frame.center().subtract(entity.getPosition(partial));
        var pose = ResourceItemMeshes.pose(stack, 0, 0);
        // A high power of the cosine keeps the eyelids open most of the time with short blinks.
        double seconds = (entity.tickCount + partial) / 20.0F;
        // Blinks repeat every 2π/1.18 ≈ 5.3 seconds. cos = 0.9 gives 0.9^40 ≈ 0.015, so the lids
        // move visibly only very near each peak, where blink reaches 1 and turns the upper lid by
        // 0.70 and the lower by -0.55.
        float blink = (float) Math.pow(Math.max(0, Math.cos(seconds * 1.18D)), 40.0D);
        pose = ResourceItemMeshes.turnPose(stack, pose, "eyelid_upper_main",
                new Vector3f(1, 0, 0), blink * 0.70F);
        pose = ResourceItemMeshes.turnPose(stack, pose, "eyelid_lower_main",
                new Vector3f(1, 0, 0), -blink * 0.55F);
        matrices.pushPose();
        try {
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(entity.orientation(partial));
            // This places local point (0.5, 0.45, 0.5) of the mesh on the frame centre, which is
            // where the orientation pivots.
            matrices.translate(-0.5, -0.45, -0.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light,
                    OverlayTexture.NO_OVERLAY, pose, -1,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            OpticalMeshRenderer.queue(stack, matrices, light,
                    OverlayTexture.NO_OVERLAY, pose);
        } finally {
            matrices.popPose();
        }
        // The base render runs after the pose is popped, so it works from the entity origin rather
        // than the mesh pose.
        super.render(entity, yaw, partial, matrices, consumers, light);
    }

    @Override public ResourceLocation getTextureLocation(PersonalityCoreEntity entity) {
        return GameVersion.id("justify_portal_gun", "textures/entity/portal107/wheatley/personality_sphere.png");
    }
}
