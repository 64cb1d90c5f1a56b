/*
 * Draws a faith plate: first the landing-target marker via FaithTargetRenderer, then the plate's
 * own mesh, oriented by its mount and facing and animated from the block entity's time. Opaque
 * materials are drawn directly into the recording, while translucent ones, if the mesh has any,
 * are queued to OpticalMeshRenderer with the same pose. renderItem draws the same mesh for an item
 * stack at a fixed offset and rest pose. Recording and replay are handled by
 * ExtractedBlockRenderer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class FaithPlateRenderer extends ExtractedBlockRenderer<FaithPlateBlockEntity> {

    /**
     * Uses animation time 0 and colour -1. The push and pop sit in try/finally, so the caller's
     * pose is restored even if drawing throws.
     */
    public static void renderItem(ItemStack stack, PoseStack poseStack, ModelDrawSource consumers, int light,
            int overlay) {
        poseStack.pushPose();
        try {
            poseStack.translate(0.0, 0.0595783, -0.5);
            ResourceItemMeshes.render(stack, poseStack, consumers, light, overlay,
                    ResourceItemMeshes.animatedPose(stack, 0.0), -1);
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * The context is not used.
     */
    public FaithPlateRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void renderGeometry(FaithPlateBlockEntity plate, float partialTick, PoseStack poseStack,
            ModelDrawSource consumers, int light, int overlay) {
        // Drawn before any pose change, so the marker is placed in plain block-local coordinates.
        FaithTargetRenderer.render(plate, poseStack, consumers, light, overlay);

        // A new stack of the plate's block is built every call and tagged with FaithInactive =
        // !active(); this stack is what the mesh lookups below receive.
        ItemStack displayStack = new ItemStack(plate.getBlockState().getBlock());
        CompoundTag stackData = GameVersion.itemData(displayStack);
        stackData.putBoolean("FaithInactive", !plate.active());
        GameVersion.setItemData(displayStack, stackData);

        poseStack.pushPose();
        try {
            // Vertices see these transforms in reverse order. They are centred by the last
            // translate, spun by the negated facing yaw, shifted down, rotated by the mount, and
            // finally moved back to the block centre.
            poseStack.translate(0.5, 0.5, 0.5);
            poseStack.mulPose(DeviceMount.rotation(plate.mount()));
            poseStack.translate(0.0, -0.3274141, 0.0);
            poseStack.mulPose(Axis.YP.rotationDegrees(-plate.facing().toYRot()));
            poseStack.translate(-0.5, 0, -0.5);
            // The animation time is interpolated with partialTick, and the same pose is reused for
            // both the opaque and translucent passes.
            ItemMeshRig.Pose animated = ResourceItemMeshes.animatedPose(
                    displayStack, plate.animationTime(partialTick));
            ResourceItemMeshes.render(displayStack, poseStack, consumers, light, overlay,
                    animated, -1, ResourceItemMeshes.MaterialPass.OPAQUE);
            // Translucent parts are queued only when the stack has any, and they use the current
            // pose, light and overlay.
            if (ResourceItemMeshes.hasTranslucentMaterials(displayStack)) {
                OpticalMeshRenderer.queue(displayStack, poseStack, light, overlay, animated);
            }
        } finally {
            poseStack.popPose();
        }
    }

    /**
     * Keeps the plate rendering when the block itself is outside the view, which matters because
     * the marker can lie elsewhere.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * View distance in blocks, well beyond the usual block-entity range.
     */
    public int getViewDistance() {
        return 1200;
    }

    /**
     * Defers to the block entity's own box, which can extend past the block.
     */
    public AABB getRenderBoundingBox(FaithPlateBlockEntity plate) {
        return plate.getRenderBoundingBox();
    }

}
