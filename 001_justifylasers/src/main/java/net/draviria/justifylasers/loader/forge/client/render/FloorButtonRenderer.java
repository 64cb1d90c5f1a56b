/*
 * Renders floor buttons in the world and as items through ResourceItemMeshes, with the model
 * chosen by a mode number and a client setting. register installs three per-stack callbacks: model
 * path, per-channel tint and a texture remap. The block-entity render builds a temporary stack
 * that carries ButtonMode and ButtonPressed, so the same callbacks see the block's state. It then
 * picks an animated pose and places the mesh by the button's center, mount, facing and size.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.forge.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FloorButtonRenderer
		implements BlockEntityRenderer<FloorButtonBlockEntity>
{
	public FloorButtonRenderer(BlockEntityRendererProvider.Context context) { }

	/**
	 * Mode 1 gives box_socket and mode 2 gives ball_button; every other value, including 0 and
	 * negative values, gives portal_button.
	 */
	public static String model(int mode) {
		return switch (mode) {
			case 1 -> "box_socket";
			case 2 -> "ball_button";
			default -> "portal_button";
		};
	}

	public static boolean realistic() {
		return ClientSettings.get().floorButtonModel == ClientSettings.PortalGunModel.REALISTIC;
	}

	public static void register() {
		// Model path example: mode 2 with the realistic setting gives
		// models/item/ball_button_realistic.json. The indicator channel gets one of two colors by
		// ButtonPressed, and every other channel is white.
		ResourceItemMeshes.registerMaterials(ModPortals.FLOOR_BUTTON.asItem(), stack -> GameVersion.id(
				"justify_portal_gun", "models/item/" + model(GameVersion.itemData(stack).getInt("ButtonMode")) + (realistic() ? "_realistic" : "") + ".json"),
				(stack, channel) -> channel.equals("indicator") ? (GameVersion.itemData(stack).getBoolean("ButtonPressed") ? 0xFFBA28 : 0x48CAFF) : 0xFFFFFF,
				(stack, texture) -> {
					// Unpressed stacks keep their original textures.
					if (!GameVersion.itemData(stack).getBoolean("ButtonPressed")) return texture;
					String path = texture.getPath();
					// Only the first matching rule applies; for example,
					// ".../ball_button_glow.png" becomes ".../ball_button_orange_glow.png". A path
					// that matches no rule keeps its path.
					if (path.contains("/portal_button_blue"))
						path = path.replace("/portal_button_blue", "/portal_button_orange");
					else if (path.endsWith("box_socket.png") || path.endsWith("box_socket_glow.png"))
						path = path.replace("/box_socket", "/box_socket_orange");
					else if (path.endsWith("ball_button.png") || path.endsWith("ball_button_glow.png"))
						path = path.replace("/ball_button", "/ball_button_orange");
					return GameVersion.id(texture.getNamespace(), path);
				});
	}

	public static void renderItem(ItemStack stack, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
		// Popping in finally keeps the caller's pose stack balanced even if rendering throws.
		poseStack.pushPose();
		try {
			poseStack.translate(-1.0, 0.2, -1.0);
			poseStack.scale(1.5F, 1.5F, 1.5F);
			// Item form uses the rest pose, pose(stack, 0, 0).
			ResourceItemMeshes.render(stack, poseStack, buffers, light, overlay,
					ResourceItemMeshes.pose(stack, 0F, 0F), -1);
		} finally {
			poseStack.popPose();
		}
	}

	@Override
	public void render(
			FloorButtonBlockEntity be,
			float delta,
			PoseStack poseStack,
			MultiBufferSource buffers,
			int light,
			int overlay
	) {
		// A new stack is built each frame, so the mesh callbacks read the block's current mode and
		// pressed state.
		ItemStack stack = new ItemStack(ModPortals.FLOOR_BUTTON);
		CompoundTag data = GameVersion.itemData(stack);
		data.putInt("ButtonMode", be.settings().mode());
		data.putBoolean("ButtonPressed", be.pressed());
		GameVersion.setItemData(stack, data);
		float progress = be.progress(delta);
		String clip = be.pressed() ? "down" : "up";
		// Realistic models play "down" while pressed and "up" otherwise, timed from the opposite
		// ends. With a 0.5 s clip and progress 0.25, pressed gives 0.125 and released gives 0.375.
		var pose = realistic() ? ResourceItemMeshes.clipPose(stack, clip,
			ResourceItemMeshes.clipDuration(stack, clip) * (be.pressed() ? progress : 1F - progress))
			: ResourceItemMeshes.pose(stack, 0F, progress);
		// Block-entity rendering starts at the block's lower corner, so the center is made
		// relative to that corner.
		Vec3 center = be.center().subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
		poseStack.pushPose();
		try {
			poseStack.translate(center.x, center.y, center.z);
			poseStack.mulPose(DeviceMount.rotation(be.mount()));
			poseStack.mulPose(Axis.YP.rotationDegrees(-be.facing().toYRot()));
			poseStack.scale(be.size() / 2F, be.size() / 2F, be.size() / 2F);
			// After scaling by size / 2, shifting by -1 on x and z puts model point (1, 0, 1) on
			// the button's center.
			poseStack.translate(-1.0F, 0.0F, -1.0F);
			ResourceItemMeshes.render(stack, poseStack, buffers, light, overlay, pose, -1);
		} finally {
			poseStack.popPose();
		}
	}

	@Override
	public boolean shouldRenderOffScreen(FloorButtonBlockEntity be) {
		return true;
	}

	public int getViewDistance() {
		return 96;
	}

	public AABB getRenderBoundingBox(FloorButtonBlockEntity be) {
		return be.getRenderBoundingBox();
	}
}
