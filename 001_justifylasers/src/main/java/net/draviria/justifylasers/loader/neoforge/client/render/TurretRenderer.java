/*
 * Draws a turret entity's item mesh using the pose cached by TurretPose.sample for this partial
 * tick. The mesh is rotated by the entity's orientation about its physical frame's centre. The
 * texture comes from the turret's skin name.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.entity.TurretEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Renders a Turret from its item mesh, posed by {@link TurretPose}. */
public final class TurretRenderer extends ExtractedEntityRenderer<TurretEntity> {
    public TurretRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.4F;
    }

    /** The model is rotated about the physical frame's centre by the turret's orientation. */
    @Override
    public void renderGeometry(TurretEntity turret, float yaw, float partial, PoseStack matrices, ModelDrawSource consumers, int light) {
        // Physical frame centre relative to the entity's render position.
        Vec3 center = turret.physicalFrame(partial).center().subtract(turret.getPosition(partial));
        ItemStack stack = turret.asItemStack();
        // Uses the same cached pose that socket lookups read, so muzzle positions follow the drawn
        // model.
        ItemMeshRig.Pose pose = TurretPose.sample(turret, partial);
        matrices.pushPose();
        try {
            // Rotation happens about the frame centre; the final (-0.5, -0.6, -0.5) shift places
            // that centre at model point (0.5, 0.6, 0.5), the same offset TurretPose.socket
            // subtracts.
            matrices.translate(center.x, center.y, center.z);
            matrices.mulPose(turret.orientation(partial));
            matrices.translate(-0.5, -0.6, -0.5);
            ResourceItemMeshes.render(stack, matrices, consumers, light, OverlayTexture.NO_OVERLAY, pose, -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public Identifier getTexture(TurretEntity turret) {
        // Each skin name maps to a PNG under textures/entity/.
        return GameVersion.id("justify_portal_gun", "textures/entity/" + turret.skin() + ".png");
    }
}
