/*
 * Draws vacuum tube block entities from their item meshes. register() binds each block in
 * VACUUM_TUBES to a model file named after its kind id. In the world, the mesh is placed at the
 * tube's anchor and turned by its basis. Only the opaque pass is drawn directly; the same stack,
 * matrix and pose go to OpticalMeshRenderer.queue. renderItem() scales each kind's own bounds to
 * fit the item cell.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.block.VacuumTubeBlock;
import net.draviria.justifylasers.loader.forge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws vacuum tubes from their item mesh. */
public final class VacuumTubeRenderer implements BlockEntityRenderer<VacuumTubeBlockEntity> {
    public VacuumTubeRenderer(final BlockEntityRendererProvider.Context ignored) {}

    /** Registers the mesh of every tube block's item. */
    public static void register() {
        // Every tube block gets a white tint, whatever the stack.
        for (final VacuumTubeBlock block : ModPortals.VACUUM_TUBES) {
            ResourceItemMeshes.register(block.asItem(), GameVersion.id(
                "justify_portal_gun", "models/item/" + block.kind.id + ".json"), ignored -> 0xffffff);
        }
    }

    /** Fits the tube kind's own bounds into the item cell, not a fixed block cell. */
    public static void renderItem(final ItemStack stack, final PoseStack matrix,
        final MultiBufferSource buffers, final int light, final int overlay) {
        // The stack must hold the BlockItem of a VacuumTubeBlock, or these casts throw
        // ClassCastException.
        final var bounds = ((VacuumTubeBlock) ((BlockItem) stack.getItem()).getBlock()).kind.bounds();
        final var center = bounds.getCenter();
        // The largest side of the bounds is scaled to 0.9 of the cell: bounds of 0.3 × 0.6 × 0.3
        // give a scale of 0.9 / 0.6 = 1.5.
        final float scale = (float)
            (.9d / Math.max(bounds.maxX - bounds.minX, Math.max(bounds.maxY - bounds.minY, bounds.maxZ - bounds.minZ)));
        matrix.pushPose();
        try {
            // The bounds' center is shifted to the origin, scaled, then placed at the cell center.
            matrix.translate(.5d, .5d, .5d);
            matrix.scale(scale, scale, scale);
            matrix.translate(-center.x, -center.y, -center.z);
            ResourceItemMeshes.render(stack, matrix, buffers, light, overlay,
                ResourceItemMeshes.pose(stack, 0, 0), 0xffffffff);
        } finally { matrix.popPose(); }
    }

    @Override
    public void render(final VacuumTubeBlockEntity tube, final float partialTicks,
        final PoseStack matrix, final MultiBufferSource buffers, final int light, final int overlay) {
        // A fresh stack is built from the block each frame; pose(stack, 0, 0) is the same rest
        // pose renderItem uses.
        final ItemStack stack = new ItemStack(tube.getBlockState().getBlock());
        final ItemMeshRig.Pose pose = ResourceItemMeshes.pose(stack, 0, 0);
        final var anchor = tube.anchor();
        matrix.pushPose();
        try {
            // Move to the tube's anchor, then orient by its basis.
            matrix.translate(anchor.x - tube.getBlockPos().getX(), anchor.y - tube.getBlockPos().getY(),
                anchor.z - tube.getBlockPos().getZ());
            // The anchor is in world coordinates, so the block position is subtracted to make it
            // relative to the block-origin matrix.
            matrix.mulPose(tube.basis().rotation());
            ResourceItemMeshes.render(stack, matrix, buffers, light, overlay, pose, 0xffffffff,
                ResourceItemMeshes.MaterialPass.OPAQUE);
            // Called inside the push/pop, so the queued call receives this same matrix.
            OpticalMeshRenderer.queue(stack, matrix, light, overlay, pose);
        } finally { matrix.popPose(); }
    }

    /**
     * Always true; unlike the factory renderer, render() here makes no frustum test of its own.
     */
    @Override public boolean shouldRenderOffScreen(final VacuumTubeBlockEntity ignored) { return true; }

    /**
     * Caps drawing distance at 128 blocks.
     */
    public int getViewDistance() { return 128; }

    /**
     * Hands back the tube block entity's own render box.
     */
    public AABB getRenderBoundingBox(final VacuumTubeBlockEntity tube) {
        return tube.getRenderBoundingBox();
    }
}
