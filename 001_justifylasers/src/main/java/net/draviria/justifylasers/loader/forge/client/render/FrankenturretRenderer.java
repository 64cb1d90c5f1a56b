/*
 * Draws the turret entity with its item's mesh from ResourceItemMeshes. The mesh is animated by a
 * clip chosen from the entity's motion state and timed from when that motion began. register maps
 * the item to a model path, using the realistic variant when the setting asks for it, and to a
 * white tint. render centers the mesh on the physical frame, applies the entity's orientation, and
 * then calls the base renderer.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.draviria.justifylasers.loader.forge.client.ClientSettings;
import net.draviria.justifylasers.loader.forge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class FrankenturretRenderer
		extends EntityRenderer<FrankenturretEntity>
{
	public FrankenturretRenderer(EntityRendererProvider.Context context) {
		super(context);
		shadowRadius = 0.5F;
	}

	public static void register() {
		ResourceItemMeshes.register(ModPortals.FRANKENTURRET_ITEM, (Function<ItemStack, ResourceLocation>) s -> GameVersion.id("justify_portal_gun", "models/item/frankenturret" + (ClientSettings.get().frankenturretModel == ClientSettings.PortalGunModel.REALISTIC ? "_realistic" : "") + ".json"),
			s -> 0xFFFFFF);
	}

	/**
	 * Motions not listed pick a walk clip by gait; gait 0 gives "straight01" and gait 2 gives
	 * "straight03".
	 */
	public static String clip(FrankenturretEntity e) {
		return switch (e.motion()) {
			case WITHDRAW -> "hermit_in";
			case HIDDEN -> "hermit_idle";
			case EMERGE -> "hermit_out";
			case AIR -> "intheair";
			case TIPPED -> "fallover_idle";
			case TRAPPED -> "trapped";
			case CIRCLE -> "circle01";
			default -> "straight0" + (e.gait() + 1);
		};
	}

	@Override
	public void render(FrankenturretEntity e, float yaw, float delta, PoseStack poseStack, MultiBufferSource buffers, int light) {
		var stack = e.asItemStack();
		var clip = clip(e);
		// Seconds since the current motion started; 30 ticks later with delta 0.5, this is 1.525.
		double elapsed = ((double) (e.level().getGameTime() - e.motionStarted()) + delta) / 20D;
		double duration = ResourceItemMeshes.clipDuration(stack, clip);
		// WITHDRAW and EMERGE play once and hold their last frame; other clips loop. A zero
		// duration yields 0 rather than a modulo by zero.
		boolean once = e.motion() == FrankenturretEntity.Motion.WITHDRAW || e.motion() == FrankenturretEntity.Motion.EMERGE;
		var pose = ResourceItemMeshes.clipPose(stack, clip, once ? Math.min(duration, elapsed)
				: duration > 0D ? elapsed % duration : 0D);
		// Offset from the entity's render position to its frame center, which is where the pose
		// stack is moved.
		Vec3 center = e.physicalFrame(delta).center().subtract(e.getPosition(delta));
		poseStack.pushPose();
		try {
			poseStack.translate(center.x, center.y, center.z);
			poseStack.mulPose(e.orientation(delta));
			// Shifting by half a block puts the model point (0.5, 0.5, 0.5) on the pivot, so the
			// orientation turns the model about its middle.
			poseStack.translate(-0.5, -0.5, -0.5);
			ResourceItemMeshes.render(stack, poseStack, buffers, light,
					OverlayTexture.NO_OVERLAY, pose, -1);
		} finally {
			poseStack.popPose();
		}
		// Called after the pop, so the base renderer sees the entity's own origin.
		super.render(e, yaw, delta, poseStack, buffers, light);
	}

	@Override
	public ResourceLocation getTextureLocation(FrankenturretEntity e) {
		return GameVersion.id("justify_portal_gun", "textures/entity/chamber/turret_box.png");
	}
}
