/*
 * Renders the excursion funnel block model on its primary part and the funnel item, spinning an
 * animated pose. The placed model looks up the funnel span that starts at its own position to
 * decide the spin direction, then accumulates spin through FunnelAnimation. Items in GUI or fixed
 * frames stay still, and items in other contexts follow the level's shared funnel clock.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.FunnelBlock;
import net.draviria.justifylasers.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.client.ClientSettings;
import net.draviria.justifylasers.funnel.FunnelGeometry;
import net.draviria.justifylasers.funnel.FunnelNetwork;
import net.draviria.justifylasers.funnel.FunnelSpan;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class FunnelBlockRenderer extends ExtractedBlockRenderer<FunnelBlockEntity> {
    public FunnelBlockRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    public static void register() {
        // Every registered funnel block shares one model file, with the variant chosen by the
        // model setting.
        for (FunnelBlock funnel : ModPortals.funnels())
            ResourceItemMeshes.register(funnel.asItem(), s -> GameVersion.id("justify_portal_gun", "models/item/excursion_funnel"
                    + (ClientSettings.get().funnelModel == ClientSettings.PortalGunModel.REALISTIC ? "_realistic" : "") + ".json"),
                    s -> 0xFFFFFF);
    }

    @Override
    public void renderGeometry(final FunnelBlockEntity be, final float delta, final PoseStack matrices, final ModelDrawSource consumers,
                               final int light, final int overlay) {
        // Only the primary part of a multi-block funnel renders the model
        if (be.getBlockState().getValue(FunnelBlock.PART) != 0) return;

        // The display stack is made from the block itself, so the mesh registered for that
        // funnel's item is used.
        final ItemStack disp = new ItemStack(be.getBlockState().getBlock());
        final Vec3 c = be.center().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        // This is the first field whose source is this block, or null when the funnel emits
        // nothing.
        final FunnelSpan flow = FunnelNetwork.fields(be.getLevel()).stream()
                .filter(s -> s.source().equals(be.getBlockPos()))
                .findFirst()
                .orElse(null);
        // With no field the spin holds still; a reversed field spins backwards and any other field
        // spins forwards.
        final double time = FunnelAnimation.rotation(be, delta, flow == null ? 0 : flow.reversed() ? -1 : 1);
        final Vec3i axis = be.facing().getUnitVec3i();

        matrices.pushPose();

        try {
            matrices.translate(c.x, c.y, c.z);
            // This turns the model's +Y axis onto the facing direction.
            matrices.mulPose(new Quaternionf().rotationTo(0, 1, 0, axis.getX(), axis.getY(), axis.getZ()));
            // MODEL_OFFSET is applied before scaling, so it is in blocks. MODEL_PIVOT is applied
            // after scaling, in model units, together with the -0.5 x/z centring.
            matrices.translate(0, FunnelGeometry.MODEL_OFFSET, 0);

            float size = be.diameter();

            // The diameter scales all three axes alike, so the model keeps its proportions.
            matrices.scale(size, size, size);
            matrices.translate(-0.5, -FunnelGeometry.MODEL_PIVOT, -0.5);

            ResourceItemMeshes.render(disp, matrices, consumers, light, overlay, ResourceItemMeshes.animatedPose(disp, time), -1);
        } finally {
            matrices.popPose();
        }
    }

    public static void renderItem(final ItemStack stack, final ItemDisplayContext mode, final PoseStack matrices,
                                  final ModelDrawSource consumers, final int light, final int overlay) {
        Minecraft client = Minecraft.getInstance();

        // GUI and FIXED items freeze at 0 s. Other contexts use the shared level clock in seconds,
        // which is 0 when no level is loaded.
        final double seconds = mode == ItemDisplayContext.GUI || mode == ItemDisplayContext.FIXED
                ? 0
                : FunnelAnimation.time(client.level, 0.0f) / 20.0;

        ResourceItemMeshes.render(stack, matrices, consumers, light, overlay,
                ResourceItemMeshes.animatedPose(stack, seconds), -1);
    }

    @Override
    public boolean shouldRenderOffScreen() {
        return true;
    }

    @Override
    public int getViewDistance() {
        return 128;
    }
}
