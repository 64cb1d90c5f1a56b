/*
 * Renders every vacuum tube block and item from the tube kind's item model, with one renderer
 * registered for all kinds. register() binds each tube item to its model path. renderItem centres
 * the kind's bounds and fits their largest side to 0.9. Placed tubes are drawn at the block
 * entity's anchor and rotation, with the opaque pass drawn directly and the optical parts queued
 * to OpticalMeshRenderer.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Renders every vacuum tube kind from its item model; one renderer serves them all. */
public final class VacuumTubeRenderer extends ExtractedBlockRenderer<VacuumTubeBlockEntity> {
    public VacuumTubeRenderer(BlockEntityRendererProvider.Context context) {
    }

    public static void register() {
        for (VacuumTubeBlock tube : ModPortals.VACUUM_TUBES) {
            ResourceItemMeshes.register(tube.asItem(),
                GameVersion.id("justify_portal_gun", "models/item/" + tube.kind.id + ".json"), stack -> 0xFFFFFF);
        }
    }

    /** Centres the tube's bounds and scales its largest side to 0.9 of the item slot. */
    public static void renderItem(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        // Assumes the stack's item is a BlockItem for a VacuumTubeBlock; any other item fails this
        // cast.
        VacuumTubeBlock tube = (VacuumTubeBlock) ((BlockItem) stack.getItem()).getBlock();
        AABB bounds = tube.kind.bounds();
        Vec3 center = bounds.getCenter();
        // Fits the largest side to 0.9: bounds of 0.5 × 1 × 0.25 give a scale of 0.9 / 1 = 0.9,
        // and bounds of 0.25 on every side give 3.6.
        float fit = (float) (0.9 / Math.max(bounds.maxX - bounds.minX,
            Math.max(bounds.maxY - bounds.minY, bounds.maxZ - bounds.minZ)));
        matrices.pushPose();
        try {
            // Applied in reverse order, so the bounds' centre moves to the origin, is scaled, and
            // then sits at the slot's centre (0.5, 0.5, 0.5).
            matrices.translate(0.5, 0.5, 0.5);
            matrices.scale(fit, fit, fit);
            matrices.translate(-center.x, -center.y, -center.z);
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, ResourceItemMeshes.pose(stack, 0, 0), -1);
        } finally {
            matrices.popPose();
        }
    }

    @Override
    public void renderGeometry(VacuumTubeBlockEntity be, float partial, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
        // The item stack is built from the current block state, so each tube kind finds its own
        // registered mesh.
        ItemStack stack = new ItemStack(be.getBlockState().getBlock());
        ItemMeshRig.Pose pose = ResourceItemMeshes.pose(stack, 0, 0);
        Vec3 anchor = be.anchor();
        matrices.pushPose();
        try {
            // Place the model at the tube's anchor and orient it by the tube's basis.
            matrices.translate(anchor.x - be.getBlockPos().getX(), anchor.y - be.getBlockPos().getY(), anchor.z - be.getBlockPos().getZ());
            matrices.mulPose(be.basis().rotation());
            // Only opaque materials are drawn here; the optical parts are handed to
            // OpticalMeshRenderer with the same transformed matrices and pose.
            ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, pose, -1,
                ResourceItemMeshes.MaterialPass.OPAQUE);
            OpticalMeshRenderer.queue(stack, matrices, light, overlay, pose);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Tubes are drawn even when their own position is outside the view.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * View distance in blocks, double the turret factory's 64.
     */
    public int getViewDistance() {
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(VacuumTubeBlockEntity be) {
        return be.getRenderBoundingBox();
    }
}
