/*
 * Draws a gel dispenser block entity as the item model of the dispenser registered for its kind.
 * The pose is moved from the block's lower corner to the entity's back point, rotated so the
 * model's up axis follows the facing, and scaled uniformly by its size. Off-screen rendering stays
 * on, the view distance is 128, and the render box comes from the block entity.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.block.entity.GelDispenserBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Draws a gel dispenser as its item model, placed at the dispenser's back point,
 * turned to its facing and scaled to its size.
 */
public final class GelDispenserRenderer implements BlockEntityRenderer<GelDispenserBlockEntity> {
    @Override public boolean shouldRenderOffScreen(GelDispenserBlockEntity be) { return true; }
    public int getViewDistance() { return 128; }
    public AABB getRenderBoundingBox(GelDispenserBlockEntity be) { return be.getRenderBoundingBox(); }

    public GelDispenserRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(GelDispenserBlockEntity be, float delta, PoseStack m, MultiBufferSource c, int light, int overlay) {
        Vec3i axis = be.facing().getNormal();
        m.pushPose();
        try {
            // Block entity poses start at the block's lower corner, so the world-space back point
            // is made relative to that corner.
            Vec3 back = be.back().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
            m.translate(back.x, back.y, back.z);
            // The rotation turns the model's +Y onto the facing normal, so the dispenser's base
            // rests on the back point.
            m.mulPose(new Quaternionf().rotationTo(0, 1, 0, axis.getX(), axis.getY(), axis.getZ()));
            m.scale(be.size(), be.size(), be.size());
            // This shift comes after scaling, so it is in model units and centres the model's 0..1
            // footprint on the axis through the back point.
            m.translate(-0.5, 0, -0.5);
            ResourceItemMeshes.render(new ItemStack(ModGels.DISPENSERS.get(be.kind())),
                    m, c, light, overlay, null, -1);
        } finally {
            // Popping in finally keeps the pose stack balanced even if item rendering throws.
            m.popPose();
        }
    }
}
