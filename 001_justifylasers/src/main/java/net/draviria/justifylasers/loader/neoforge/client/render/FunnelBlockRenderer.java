/*
 * Draws a funnel's spinner mesh once per multiblock, turning it by the field that starts at this
 * block. The spin comes from FunnelAnimation, whose value for each funnel runs forward, runs
 * backward or holds, depending on that field. The item form uses the level clock directly and
 * stays still in GUI and fixed displays.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.neoforge.block.FunnelBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.neoforge.funnel.FunnelSpan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Renders a funnel's spinner from its primary part, turning with the direction of its field. */
public final class FunnelBlockRenderer extends ExtractedBlockRenderer<FunnelBlockEntity> {
	public FunnelBlockRenderer(BlockEntityRendererProvider.Context ignored) {}

	@Override
	public void renderGeometry(FunnelBlockEntity funnel, float partialTicks, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
		// Only the part 0 block draws, so a multi-part funnel is drawn once.
		if (funnel.getBlockState().getValue(FunnelBlock.PART) != 0) return;
		ItemStack stack = new ItemStack(funnel.getBlockState().getBlock());
		Vec3 center = funnel.center().subtract(Vec3.atLowerCornerOf(funnel.getBlockPos()));
		FunnelSpan source = FunnelNetwork.fields(funnel.getLevel()).stream().filter(field -> field.source().equals(funnel.getBlockPos())).findFirst().orElse(null);
		// With no field from this block the spinner stops; a reversed field turns it backwards.
		double rotation = FunnelAnimation.rotation(funnel, partialTicks, source == null ? 0 : source.reversed() ? -1 : 1);
		var axis = funnel.facing().getUnitVec3i();
		matrices.pushPose();
		try {
			matrices.translate(center.x, center.y, center.z);
			// Turns the model's +Y axis onto the facing direction before the offset, the diameter
			// scaling and the centring shift.
			matrices.mulPose(new Quaternionf().rotationTo(0, 1, 0, axis.getX(), axis.getY(), axis.getZ()));
			matrices.translate(0, -0.247, 0);
			float size = funnel.diameter();
			matrices.scale(size, size, size);
			matrices.translate(-0.5, -0.38, -0.5);
			ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, ResourceItemMeshes.animatedPose(stack, rotation), 0xFFFFFFFF);
		} finally { matrices.popPose(); }
	}

	public static void renderItem(ItemStack stack, ItemDisplayContext context, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
		net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
		// The level clock's ticks divided by 20 give seconds; with no level loaded the time is 0.
		double rotation = context == ItemDisplayContext.GUI || context == ItemDisplayContext.FIXED ? 0 : FunnelAnimation.time(client.level, 0) / 20.0;
		ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, ResourceItemMeshes.animatedPose(stack, rotation), 0xFFFFFFFF);
	}

	/**
	 * Drawn even when off screen, up to 128 blocks away.
	 */
	public boolean shouldRenderOffScreen() { return true; }
	public int getViewDistance() { return 128; }
}
