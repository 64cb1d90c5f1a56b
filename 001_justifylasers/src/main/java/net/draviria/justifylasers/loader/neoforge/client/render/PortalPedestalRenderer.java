/*
 * Draws the portal pedestal turned to its horizontal facing. When it holds a gun, it also draws
 * the gun turning above it, with a fire pose and its current portal colour.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.neoforge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.neoforge.item.PortalGunItem;
import net.draviria.justifylasers.loader.neoforge.item.TagGunItem;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class PortalPedestalRenderer extends ExtractedBlockRenderer<PortalPedestalBlockEntity> {
    public PortalPedestalRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void renderGeometry(PortalPedestalBlockEntity be, float pt, PoseStack matrices,
            ModelDrawSource consumers, int light, int overlay) {
        ItemStack model = new ItemStack(ModPortals.PEDESTAL);
        float visualBase = be.getBlockState().getValue(
                BlockStateProperties.HORIZONTAL_FACING).toYRot();
        // Java % keeps the sign, so adding 360 and taking % again brings the value into [0, 360).
        // For y=-30 with facing 90 this gives 240, a pose fraction of .667.
        float y = be.angle(pt); float base = ((y - visualBase) % 360f + 360f) % 360f;
        matrices.pushPose();
        try {
            matrices.translate(.5, 0, .5); matrices.mulPose(Axis.YP.rotationDegrees(180 - visualBase));
            matrices.translate(-.5, 0, -.5);
            ResourceItemMeshes.render(model, matrices, consumers, light, overlay,
                    ResourceItemMeshes.pose(model, base / 360f, 0f), -1);
        } finally { matrices.popPose(); }
        if (be.gun().isEmpty()) return;
        matrices.pushPose();
        try {
            // The gun centre sits 1.19 above the block base and is scaled to .75 about its own
            // centre.
            matrices.translate(.5, 1.19, .5);
            matrices.mulPose(Axis.YP.rotationDegrees(180 - y)); matrices.scale(.75f, .75f, .75f);
            matrices.translate(-.5, -.5, -.5);
            // A firedAt of Long.MIN_VALUE means never fired, and the age of 100 then gives fire 0.
            double age = be.firedAt() == Long.MIN_VALUE ? 100 : be.getLevel().getGameTime() - be.firedAt() + pt;
            // Fire fades linearly over 6 ticks, so an age of 1.5 gives .75.
            float fire = (float) Math.max(0, 1 - age / 6);
            // Paint guns take their colour from TagGunItem.kind, and any other gun is cast to
            // PortalGunItem.
            int color = be.paintGun() ? TagGunItem.kind(
                    be.gun(), be.effectiveOrange()).rgb :
                    ((PortalGunItem) be.gun().getItem())
                            .settings(be.gun()).color(be.effectiveOrange());
            ResourceItemMeshes.render(be.gun(), matrices, consumers, light, overlay,
                    ResourceItemMeshes.pose(be.gun(), 0f, fire), color);
        } finally { matrices.popPose(); }
    }

    /**
     * The gun is drawn above the block's own cell, so drawing continues while the block is off
     * screen.
     */
    @Override
    public boolean shouldRenderOffScreen() { return true; }
}
