/*
 * Draws a faith plate block entity. First comes the target marker from FaithTargetRenderer, then
 * an item mesh of the plate's own block whose item data carries a FaithInactive flag, placed by
 * mount rotation and facing and animated by the entity's animation time. Opaque materials go
 * straight to the output; translucent ones are queued with OpticalMeshRenderer. renderItem draws
 * the same mesh for item display at time zero. The plate is drawn off screen, up to a view
 * distance of 1200, within the block entity's own bounding box.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.neoforge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class FaithPlateRenderer extends ExtractedBlockRenderer<FaithPlateBlockEntity> {
    public FaithPlateRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void renderGeometry(
        FaithPlateBlockEntity entity,
        float delta,
        PoseStack pose,
        ModelDrawSource output,
        int light,
        int overlay
    ) {
        FaithTargetRenderer.render(entity, pose, output, light, overlay);
        // A new stack is built each frame so the current active flag reaches the mesh lookup
        // through its item data.
        ItemStack stack = new ItemStack(entity.getBlockState().getBlock());
        CompoundTag data = GameVersion.itemData(stack);
        data.putBoolean("FaithInactive", !entity.active());
        GameVersion.setItemData(stack, data);
        pose.pushPose();
        try {
            // Steps: move to the block centre, rotate for the mount, shift along the mounted axis,
            // rotate for the facing, then move back by half a block on x and z. The pop in finally
            // keeps the pose balanced if rendering throws.
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(DeviceMount.rotation(entity.mount()));
            pose.translate(0.0, -0.3274141, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(-entity.facing().toYRot()));
            pose.translate(-0.5, 0.0, -0.5);
            ItemMeshRig.Pose item = ResourceItemMeshes.animatedPose(stack, entity.animationTime(delta));
            ResourceItemMeshes.render(
                stack,
                pose,
                output,
                light,
                overlay,
                item,
                -1,
                ResourceItemMeshes.MaterialPass.OPAQUE
            );
            // Queuing happens only when the mesh has translucent materials; the opaque pass above
            // has already drawn the rest.
            if (ResourceItemMeshes.hasTranslucentMaterials(stack)) {
                OpticalMeshRenderer.queue(stack, pose, light, overlay, item);
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * Draws the plate mesh at a fixed offset with its animation pose at time 0. The pose is popped
     * in finally.
     */
    public static void renderItem(ItemStack stack, PoseStack pose, ModelDrawSource output, int light, int overlay) {
        pose.pushPose();
        try {
            pose.translate(0.0, 0.0595783, -0.5);
            ResourceItemMeshes.render(
                stack,
                pose,
                output,
                light,
                overlay,
                ResourceItemMeshes.animatedPose(stack, 0.0),
                -1
            );
        } finally {
            pose.popPose();
        }
    }

    /**
     * The target marker is placed at the target surface relative to this block, so it can lie well
     * outside the block itself.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 1200;
    }

    @Override
    public AABB getRenderBoundingBox(FaithPlateBlockEntity anchor) {
        return anchor.getRenderBoundingBox();
    }
}
