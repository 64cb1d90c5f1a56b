/*
 * Draws a funnel's animated model once per multi-block funnel, only from part 0. It spins by
 * FunnelAnimation, in the direction of the FunnelSpan sourced at this block, or not at all if
 * there is none. Item rendering animates from the world clock in seconds, frozen in GUI and FIXED
 * views.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.loader.forge.block.FunnelBlock;
import net.draviria.justifylasers.loader.forge.block.entity.FunnelBlockEntity;
import net.draviria.justifylasers.loader.forge.funnel.FunnelNetwork;
import net.draviria.justifylasers.loader.forge.funnel.FunnelSpan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class FunnelBlockRenderer
		implements BlockEntityRenderer<FunnelBlockEntity>
{
	public FunnelBlockRenderer(BlockEntityRendererProvider.Context context) { }

	@Override
	public void render(FunnelBlockEntity be, float delta, PoseStack matrices, MultiBufferSource consumers, int light, int overlay) {
		if ((Integer) be.getBlockState().getValue(FunnelBlock.PART) != 0) return;
		ItemStack stack = new ItemStack(be.getBlockState().getBlock());
		Vec3 center = be.center().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
		// Linear search each frame for the span whose source is this block.
		FunnelSpan flow = FunnelNetwork.fields(be.getLevel()).stream().filter(s -> s.source().equals(be.getBlockPos())).findFirst().orElse(null);
		// No flow gives direction 0, so the funnel stops spinning.
		double time = FunnelAnimation.rotation(be, delta, flow == null? 0 : (flow.reversed()? -1 : 1));
		Vec3i axis = be.facing().getNormal();
		matrices.pushPose();
		try {
			matrices.translate(center.x, center.y, center.z);
			// Turns the model's +Y onto the block's facing normal.
			matrices.mulPose(new Quaternionf().rotationTo(0f, 1f, 0f, axis.getX(), axis.getY(), axis.getZ()));
			matrices.translate(0, -0.247, 0);
			float size = be.diameter();
			// The -0.247 offset above is in block units; the translate below runs after scaling,
			// so it is multiplied by the diameter.
			matrices.scale(size, size, size);
			matrices.translate(-0.5, -0.38, -0.5);
			ResourceItemMeshes.render(stack, matrices, consumers, light, overlay,
					ResourceItemMeshes.animatedPose(stack, time), -1);
		} finally {
			matrices.popPose();
		}
	}

	public static void renderItem(ItemStack stack, ItemDisplayContext mode, PoseStack matrices,
			MultiBufferSource consumers, int light, int overlay) {
		var client = Minecraft.getInstance();
		// The world clock counts ticks, so dividing by 20 gives seconds; GUI and FIXED views use 0
		// for a static pose.
		double time = mode == ItemDisplayContext.GUI || mode == ItemDisplayContext.FIXED? 0D
				: FunnelAnimation.time(client.level, 0F) / 20D;
		ResourceItemMeshes.render(stack, matrices, consumers, light, overlay,
				ResourceItemMeshes.animatedPose(stack, time), -1);
	}

	@Override
	public boolean shouldRenderOffScreen(FunnelBlockEntity be) {
		// Returning true keeps the funnel drawn when its block is off screen.
		return true;
	}

	public int getViewDistance() {
		return 128;
	}
}
