/*
 * Renders a faith plate block entity: first its target decal in block-local space, then the
 * plate's own animated item model. The model is an item stack of the plate's block, tagged with
 * whether the plate is inactive, and it is placed by the mount rotation, a fixed vertical offset
 * and the plate's facing. Opaque materials are drawn immediately, while translucent ones are
 * queued to OpticalMeshRenderer with the current pose. A large view distance and off-screen
 * rendering keep the plate and its distant target visible.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.forge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public final class FaithPlateRenderer implements BlockEntityRenderer<FaithPlateBlockEntity> {
    public FaithPlateRenderer(BlockEntityRendererProvider.Context context) {}
    @Override public void render(FaithPlateBlockEntity plate, float delta, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        FaithTargetRenderer.render(plate, pose, buffers, light, overlay);
        // A new stack is built on every frame, so the FaithInactive flag always matches the
        // plate's current state.
        ItemStack item = new ItemStack(plate.getBlockState().getBlock());
        CompoundTag data = GameVersion.itemData(item); data.putBoolean("FaithInactive", !plate.active());
        GameVersion.setItemData(item, data);
        pose.pushPose();
        try {
            // The mount rotation turns about the block centre; after the fixed downward offset and
            // the yaw for the facing, the half-block x/z shift centres the model.
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(DeviceMount.rotation(plate.mount()));
            pose.translate(0.0, -0.3274141, 0.0);
            pose.mulPose(Axis.YP.rotationDegrees(-plate.facing().toYRot()));
            pose.translate(-0.5, 0.0, -0.5);
            // The rig pose is computed once from the plate's animation clock and shared by the
            // opaque pass and the queued translucent pass.
            ItemMeshRig.Pose rigPose = ResourceItemMeshes.animatedPose(item, plate.animationTime(delta));
            ResourceItemMeshes.render(item, pose, buffers, light, overlay, rigPose, 0xFFFFFFFF,
                    ResourceItemMeshes.MaterialPass.OPAQUE);
            if (ResourceItemMeshes.hasTranslucentMaterials(item)) OpticalMeshRenderer.queue(item,
                    pose, light, overlay, rigPose);
        } finally { pose.popPose(); }
    }
    /**
     * Draws the plate as a held or displayed item at animation time 0, with its own fixed offset,
     * and it does not touch any block entity.
     */
    public static void renderItem(ItemStack item, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        pose.pushPose();
        try {
            pose.translate(0.0, 0.0595783, -0.5);
            ResourceItemMeshes.render(item, pose, buffers, light, overlay,
                    ResourceItemMeshes.animatedPose(item, 0.0), 0xFFFFFFFF);
        } finally {
            pose.popPose();
        }
    }
    @Override public boolean shouldRenderOffScreen(FaithPlateBlockEntity plate) { return true; }
    /**
     * 75 chunks of 16 blocks gives 1200 blocks.
     */
    public int getViewDistance() { return 75 * 16; }
    public AABB getRenderBoundingBox(FaithPlateBlockEntity plate) {
        return plate.getRenderBoundingBox();
    }
}
