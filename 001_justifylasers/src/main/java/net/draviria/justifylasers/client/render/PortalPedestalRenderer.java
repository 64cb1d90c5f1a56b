/*
 * Renders a portal pedestal and any gun it holds. The pad is rotated to its mounted facing and
 * posed by the display angle relative to that facing. The gun floats above it, turned by the
 * absolute angle and scaled to 0.75, with a firing pose that fades out over 6 ticks. Its tint
 * follows the gun kind and the entity's effectiveOrange value.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.item.PortalGunItem;
import net.draviria.justifylasers.item.TagGunItem;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class PortalPedestalRenderer extends ExtractedBlockRenderer<PortalPedestalBlockEntity> {
    public PortalPedestalRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void renderGeometry(PortalPedestalBlockEntity entity, float tickProgress, PoseStack matrices,
                               ModelDrawSource consumers, int light, int overlay) {
        ItemStack pad = new ItemStack(ModPortals.PEDESTAL);
        float mount = entity.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot();
        float angle = entity.angle(tickProgress);
        // Wraps the angle relative to the mount into [0, 360), so that angle 30 with mount 90
        // gives -60, then 300, then a pose value of about 0.833.
        float local = ((angle - mount) % 360 + 360) % 360;

        matrices.pushPose();
        try {
            matrices.translate(.5, 0, .5);
            matrices.mulPose(Axis.YP.rotationDegrees(180 - mount));
            matrices.translate(-.5, 0, -.5);
            ResourceItemMeshes.render(pad, matrices, consumers, light, overlay,
                    ResourceItemMeshes.pose(pad, local / 360, 0), -1);
        } finally {
            matrices.popPose();
        }
        if (entity.gun().isEmpty())
            return;
        matrices.pushPose();
        try {
            matrices.translate(.5, 1.19, .5);
            matrices.mulPose(Axis.YP.rotationDegrees(180 - angle));
            matrices.scale(.75F, .75F, .75F);
            matrices.translate(-.5, -.5, -.5);
            // Long.MIN_VALUE means the gun has not fired, and age 100 then makes fire 0. After a
            // shot, fire falls linearly from 1 to 0 over 6 ticks, so age 3 gives 0.5.
            double age = entity.firedAt() == Long.MIN_VALUE ? 100.0
                    : entity.getLevel().getGameTime() - entity.firedAt() + tickProgress;
            float fire = (float) Math.max(0, 1 - age / 6.0);
            // Paint guns take their colour from the TagGunItem kind. Any other held item is cast
            // to PortalGunItem and takes its settings colour.
            int color = entity.paintGun() ? TagGunItem.kind(entity.gun(), entity.effectiveOrange()).rgb
                    : ((PortalGunItem) entity.gun().getItem()).settings(entity.gun()).color(entity.effectiveOrange());
            ResourceItemMeshes.render(entity.gun(), matrices, consumers, light, overlay,
                    ResourceItemMeshes.pose(entity.gun(), 0, fire), color);
        } finally {
            matrices.popPose();
        }
    }

    /**
     * Returning true keeps the pedestal from being culled when its block is off screen, since the
     * gun is drawn above the block at a height of about 1.19.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }
}
