/*
 * Draws the dropper's own block item as an animated model at its emitter point, turned along its
 * facing and scaled by its emitter size.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.block.entity.ItemDropperBlockEntity;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Vec3i;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class ItemDropperRenderer extends ExtractedBlockRenderer<ItemDropperBlockEntity> {
	public ItemDropperRenderer(BlockEntityRendererProvider.Context context) {
	}

	@Override
	public void renderGeometry(
		ItemDropperBlockEntity blockEntity,
		float frameTime,
		PoseStack poseStack,
		ModelDrawSource models,
		int light,
		int overlay
	) {
		Vec3i facing = blockEntity.facing().getUnitVec3i();
		// back becomes an offset from the block's lower corner, so it can be applied as a
		// translation from the block origin.
		Vec3 back = blockEntity.back().subtract(Vec3.atLowerCornerOf(blockEntity.getBlockPos()));
		var stack = new ItemStack(blockEntity.getBlockState().getBlock());
		double age = blockEntity.cycleAge(frameTime);
		// cycleAge is in ticks, so 30 ticks gives 1.5 seconds; negative ages clamp to 0.
		double seconds = age < 0.0 ? 0.0 : age / 20.0;
		poseStack.pushPose();
		// try/finally keeps the pose stack balanced if rendering throws.
		try {
			poseStack.translate(back.x, back.y, back.z);
			// Rotates the model's +Y onto facing; the scale and the -0.5 X/Z shift then centre the
			// unit-sized item on that axis.
			poseStack.mulPose(
				new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F, facing.getX(), facing.getY(), facing.getZ())
			);
			poseStack.scale(blockEntity.emitterSize(), blockEntity.emitterSize(), blockEntity.emitterSize());
			poseStack.translate(-0.5D, 0.0D, -0.5D);
			ResourceItemMeshes.render(
				stack,
				poseStack,
				models,
				light,
				overlay,
				ResourceItemMeshes.animatedPose(stack, seconds),
				-1
			);
		} finally {
			poseStack.popPose();
		}
	}

	/**
	 * Keeps drawing when the block itself is off-screen, up to 128 blocks away, with bounds taken
	 * from the block entity.
	 */
	public boolean shouldRenderOffScreen() {
		return true;
	}

	public int getViewDistance() {
		return 128;
	}

	public AABB getRenderBoundingBox(ItemDropperBlockEntity blockEntity) {
		return blockEntity.getRenderBoundingBox();
	}
}
