/*
 * Draws a gel dispenser block entity as the dispenser item for its gel kind, placed at the
 * entity's back point, turned so the model's up axis lies along the facing, and scaled by the
 * entity's size. The block entity also supplies the render bounds, and drawing continues off
 * screen out to 128 blocks.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class GelDispenserRenderer extends ExtractedBlockRenderer<GelDispenserBlockEntity> {

    public boolean shouldRenderOffScreen() {
        return true;
    }


    public int getViewDistance() {
        return 128;
    }

    // The block entity supplies its own render bounds.
    public AABB getRenderBoundingBox(GelDispenserBlockEntity be) {
        return be.getRenderBoundingBox();
    }

    public GelDispenserRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void renderGeometry(GelDispenserBlockEntity be, float delta, PoseStack matrices,
            ModelDrawSource consumers, int light, int overlay) {
        Vec3i axis = be.facing().getUnitVec3i();
        matrices.pushPose();
        try {
            // The back point is a world position; subtracting the block's lower corner makes it an
            // offset within the pose that starts at the block.
            Vec3 back = be.back().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
            matrices.translate(back.x, back.y, back.z);
            // Rotates +Y onto the facing unit vector, so for facing (0,0,-1) the tube's up axis
            // points toward -Z; scaling after this keeps the size uniform along every axis.
            matrices.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, axis.getX(), axis.getY(), axis.getZ()));
            matrices.scale(be.size(), be.size(), be.size());
            // Centre the item model on the facing axis.
            matrices.translate(-0.5, 0.0, -0.5);

            ItemStack tube = new ItemStack(ModGels.DISPENSERS.get(be.kind()));
            ResourceItemMeshes.render(tube, matrices, consumers, light, overlay, null, -1);
        } finally {
            matrices.popPose();
        }
    }
}
