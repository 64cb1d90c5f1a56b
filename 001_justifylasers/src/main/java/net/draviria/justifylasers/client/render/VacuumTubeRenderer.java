/*
 * Draws vacuum tube blocks and items from per-kind JSON meshes. register() maps each tube block's
 * item to its model. renderItem fits the tube's bounds into the item slot. renderGeometry places
 * the mesh at the block entity's anchor and basis, draws the opaque material pass, then queues the
 * same pose and transform for OpticalMeshRenderer.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.VacuumTubeBlock;
import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VacuumTubeRenderer extends ExtractedBlockRenderer<VacuumTubeBlockEntity> {
    public VacuumTubeRenderer(BlockEntityRendererProvider.Context context) {}

    public static void register() {
        // Each tube block gets a model path built from its kind id, drawn with a white tint.
        for (var block : ModPortals.VACUUM_TUBES) ResourceItemMeshes.register(
            block.asItem(),
            GameVersion.id("justify_portal_gun", "models/item/" + block.kind.id + ".json"),
            s -> 0xffffff);
    }

    public static void renderItem(ItemStack stack, PoseStack m, ModelDrawSource c, int light, int overlay) {
        // The cast requires the stack's item to be a BlockItem whose block is a VacuumTubeBlock.
        var box = ((VacuumTubeBlock) ((BlockItem) stack.getItem()).getBlock()).kind.bounds();
        var center = box.getCenter();
        // Fits the largest side into 0.9 of a block; for example, bounds 0.25 wide and 0.5 tall
        // give a scale of 0.9 / 0.5 = 1.8.
        float scale = (float) (0.9 / Math.max(box.maxX - box.minX, Math.max(box.maxY - box.minY, box.maxZ - box.minZ)));
        m.pushPose();
        try {
            m.translate(.5, .5, .5);
            m.scale(scale, scale, scale);
            // With the earlier moves, this puts the centre of the bounds at the item's centre
            // (0.5, 0.5, 0.5).
            m.translate(-center.x, -center.y, -center.z);
            ResourceItemMeshes.render(stack, m, c, light, overlay, ResourceItemMeshes.pose(stack, 0, 0), 0xffffffff);
        } finally { m.popPose(); }
    }

    @Override
    public void renderGeometry(VacuumTubeBlockEntity be, float delta, PoseStack m, ModelDrawSource c, int light, int overlay) {
        var stack = new ItemStack(be.getBlockState().getBlock());
        var pose = ResourceItemMeshes.pose(stack, 0, 0);
        Vec3 anchor = be.anchor();
        m.pushPose();
        try {
            // The anchor is in world coordinates, so subtracting the block position gives the
            // offset from the block's render origin.
            m.translate(anchor.x - be.getBlockPos().getX(), anchor.y - be.getBlockPos().getY(), anchor.z - be.getBlockPos().getZ());
            m.mulPose(be.basis().rotation());
            ResourceItemMeshes.render(stack, m, c, light, overlay, pose, 0xffffffff, ResourceItemMeshes.MaterialPass.OPAQUE);
            // Queued before popPose so the optical pass receives the anchored and rotated
            // transform.
            OpticalMeshRenderer.queue(stack, m, light, overlay, pose);
        } finally { m.popPose(); }
    }

    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 128; }
    public AABB getRenderBoundingBox(VacuumTubeBlockEntity be) { return be.getRenderBoundingBox(); }
}
