/*
 * Draws the floor button block and item from resource meshes chosen by button mode and the
 * realistic-model setting. register installs callbacks that read ButtonMode and ButtonPressed from
 * an item stack's data. These pick the model file, tint the indicator and swap in orange textures
 * while the button is pressed. renderGeometry builds such a stack from the block entity's state
 * every frame, so the same callbacks serve both the block and the item.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.draviria.justifylasers.loader.neoforge.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Floor button drawn with its item mesh, switching to the orange textures while pressed. */
public final class FloorButtonRenderer extends ExtractedBlockRenderer<FloorButtonBlockEntity> {
	public FloorButtonRenderer(BlockEntityRendererProvider.Context ignored) {}

	/**
	 * Modes 1 and 2 have their own models; 0 and any other value fall back to the portal button.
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
		// The path is "models/item/<model>[_realistic].json" in justify_portal_gun; e.g. mode 2
		// with the realistic setting gives "models/item/ball_button_realistic.json".
		ResourceItemMeshes.registerMaterials(ModPortals.FLOOR_BUTTON.asItem(),
			stack -> GameVersion.id("justify_portal_gun", "models/item/" + model(GameVersion.itemData(stack).getIntOr("ButtonMode", 0)) + (realistic() ? "_realistic" : "") + ".json"),
			(stack, part) -> part.equals("indicator")
				? (GameVersion.itemData(stack).getBooleanOr("ButtonPressed", false) ? 0xFFBA28 : 0x48CAFF)
				: 0xFFFFFF,
			(stack, texture) -> {
				// Released buttons keep their textures; only pressed ones are remapped.
				if (!GameVersion.itemData(stack).getBooleanOr("ButtonPressed", false)) return texture;
				String path = texture.getPath();
				// The same replace covers glow textures, so "box_socket_glow.png" becomes
				// "box_socket_orange_glow.png"; a path that matches no case keeps its text.
				if (path.contains("/portal_button_blue")) path = path.replace("/portal_button_blue", "/portal_button_orange");
				else if (path.endsWith("box_socket.png") || path.endsWith("box_socket_glow.png")) path = path.replace("/box_socket", "/box_socket_orange");
				else if (path.endsWith("ball_button.png") || path.endsWith("ball_button_glow.png")) path = path.replace("/ball_button", "/ball_button_orange");
				return GameVersion.id(texture.getNamespace(), path);
			});
	}

	public static void renderItem(ItemStack stack, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
		matrices.pushPose();
		try {
			// Shifts and enlarges the model for item display; popping in finally keeps the pose
			// stack balanced even if rendering throws.
			matrices.translate(-1, 0.2, -1);
			matrices.scale(1.5f, 1.5f, 1.5f);
			ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, ResourceItemMeshes.pose(stack, 0, 0), 0xFFFFFFFF);
		} finally { matrices.popPose(); }
	}

	@Override
	public void renderGeometry(FloorButtonBlockEntity button, float partialTicks, PoseStack matrices, ModelDrawSource consumers, int light, int overlay) {
		// A fresh stack carrying this button's mode and pressed state, so the register callbacks
		// pick the right model, indicator colour and textures.
		ItemStack stack = new ItemStack(ModPortals.FLOOR_BUTTON);
		CompoundTag n = GameVersion.itemData(stack);
		n.putInt("ButtonMode", button.settings().mode());
		n.putBoolean("ButtonPressed", button.pressed());
		GameVersion.setItemData(stack, n);
		float target = button.progress(partialTicks);
		String clip = button.pressed() ? "down" : "up";
		// Realistic models play "down" or "up". The clip time is duration × progress while pressed
		// and duration × (1 − progress) once released. With duration 0.5 and progress 0.4 that is
		// 0.2 s into "down" or 0.3 s into "up". Otherwise progress goes straight into pose.
		ItemMeshRig.Pose pose = realistic()
			? ResourceItemMeshes.clipPose(stack, clip, ResourceItemMeshes.clipDuration(stack, clip) * (button.pressed() ? target : 1 - target))
			: ResourceItemMeshes.pose(stack, 0, target);
		Vec3 center = button.center().subtract(Vec3.atLowerCornerOf(button.getBlockPos()));
		matrices.pushPose();
		try {
			matrices.translate(center.x, center.y, center.z);
			matrices.mulPose(DeviceMount.rotation(button.mount()));
			matrices.mulPose(Axis.YP.rotationDegrees(-button.facing().toYRot()));
			// Scaling by half the size and then shifting −1 on x and z centres a model that spans
			// 0 to 2 on those axes, making it size wide.
			matrices.scale(button.size() / 2, button.size() / 2, button.size() / 2);
			matrices.translate(-1, 0, -1);
			ResourceItemMeshes.render(stack, matrices, consumers, light, overlay, pose, 0xFFFFFFFF);
		} finally { matrices.popPose(); }
	}

	/**
	 * Drawn even when the block is off screen, up to 96 blocks away.
	 */
	public boolean shouldRenderOffScreen() { return true; }
	public int getViewDistance() { return 96; }
	@Override public AABB getRenderBoundingBox(FloorButtonBlockEntity button) { return button.getRenderBoundingBox(); }
}
