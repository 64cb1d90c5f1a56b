/*
 * Draws a turret entity by placing its item mesh on the entity's physics frame. The mesh is moved
 * from the entity position to the physics center and turned by the orientation. It is then shifted
 * so the model point (0.5, 19.2/32, 0.5) sits on that center, the same pivot TurretPose.socket
 * subtracts. The pose comes from TurretPose.sample.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.entity.TurretEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Renders turrets with their item mesh. */
public final class TurretRenderer extends EntityRenderer<TurretEntity> {
    public TurretRenderer(final EntityRendererProvider.Context context) {
        super(context);
        // Sets the ground shadow radius to 0.4.
        shadowRadius = .4f;
    }

    @Override
    public void render(final TurretEntity t, final float yaw, final float delta, final PoseStack matrix, final MultiBufferSource buffer, final int light) {
        final Vec3 physicsOffset = t.physicalFrame(delta).center().subtract(t.getPosition(delta));
        final ItemStack item = t.asItemStack();
        final ItemMeshRig.Pose pose = TurretPose.sample(t, delta);
        matrix.pushPose();
        try {
            matrix.translate(physicsOffset.x, physicsOffset.y, physicsOffset.z);
            matrix.mulPose(t.orientation(delta));
            matrix.translate(-.5d, -19.2d / 32d, -.5d);
            ResourceItemMeshes.render(item, matrix, buffer, light, OverlayTexture.NO_OVERLAY, pose, 0xffffffff);
        } finally { matrix.popPose(); }
        // Called after the pose is popped, so whatever the base renderer draws is not turned by
        // the turret's orientation.
        super.render(t, yaw, delta, matrix, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(final TurretEntity t) {
        // The skin name selects the texture file under textures/entity.
        return GameVersion.id("justify_portal_gun", "textures/entity/" + t.skin() + ".png");
    }
}
