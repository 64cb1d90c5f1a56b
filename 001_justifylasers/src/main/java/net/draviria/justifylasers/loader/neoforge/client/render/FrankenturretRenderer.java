/*
 * Draws the frankenturret entity with its animated item mesh, choosing a clip from the turret's
 * motion state. renderGeometry turns the time since that motion began into a clip time, then
 * places the mesh at the turret's physical centre with its orientation. register picks the plain
 * or realistic model file from the client setting.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Function;

import net.draviria.justifylasers.loader.neoforge.client.ClientSettings;
import net.draviria.justifylasers.loader.neoforge.entity.FrankenturretEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Entity wrapper for the animated frankenturret item mesh. */
public final class FrankenturretRenderer extends ExtractedEntityRenderer<FrankenturretEntity> {
	public FrankenturretRenderer(EntityRendererProvider.Context ignored) { super(ignored); shadowRadius = 0.5f; }

	public static void register() {
		// The cast picks which register overload receives the lambda; the tint callback returns
		// 0xFFFFFF for every stack.
		ResourceItemMeshes.register(ModPortals.FRANKENTURRET_ITEM,
			(Function<ItemStack, Identifier>) stack -> GameVersion.id("justify_portal_gun", "models/item/frankenturret" + (ClientSettings.get().frankenturretModel == ClientSettings.PortalGunModel.REALISTIC ? "_realistic" : "") + ".json"),
			stack -> 0xFFFFFF);
	}

	public static String clip(FrankenturretEntity turret) {
		return switch (turret.motion()) {
			case WITHDRAW -> "hermit_in";
			case HIDDEN -> "hermit_idle";
			case EMERGE -> "hermit_out";
			case AIR -> "intheair";
			case TIPPED -> "fallover_idle";
			case TRAPPED -> "trapped";
			case CIRCLE -> "circle01";
			// Every other motion uses a walking clip by gait: gait 0 gives "straight01" and gait 2
			// gives "straight03".
			default -> "straight0" + (turret.gait() + 1);
		};
	}

	@Override
	public void renderGeometry(FrankenturretEntity turret, float yaw, float partialTicks, PoseStack matrices, ModelDrawSource consumers, int light) {
		ItemStack stack = turret.asItemStack();
		String clip = clip(turret);
		// Seconds since the current motion began, including the partial tick.
		double seconds = ((double) (turret.level().getGameTime() - turret.motionStarted()) + partialTicks) / 20.0;
		double duration = ResourceItemMeshes.clipDuration(stack, clip);
		boolean once = turret.motion() == FrankenturretEntity.Motion.WITHDRAW || turret.motion() == FrankenturretEntity.Motion.EMERGE;
		// Withdraw and emerge play once and hold their last frame; other clips loop by modulo. A
		// zero-length clip stays at 0 instead of taking a modulo by zero. With duration 2 and 5.5
		// s elapsed, a one-shot clip gives 2 and a looping clip gives 1.5.
		ItemMeshRig.Pose pose = ResourceItemMeshes.clipPose(stack, clip, once ? Math.min(duration, seconds) : (duration > 0 ? seconds % duration : 0));
		Vec3 center = turret.physicalFrame(partialTicks).center().subtract(turret.getPosition(partialTicks));
		matrices.pushPose();
		try {
			matrices.translate(center.x, center.y, center.z);
			matrices.mulPose(turret.orientation(partialTicks));
			// The half-block shift comes after the rotation, so the mesh turns about its own
			// centre.
			matrices.translate(-0.5, -0.5, -0.5);
			ResourceItemMeshes.render(stack, matrices, consumers, light, OverlayTexture.NO_OVERLAY, pose, 0xFFFFFFFF);
		} finally { matrices.popPose(); }
	}

	@Override public Identifier getTexture(FrankenturretEntity entity) {
		return GameVersion.id("justify_portal_gun", "textures/entity/chamber/turret_box.png");
	}
}
