/*
 * Draws a companion cube by rendering a cube item's mesh, picking the weighted or plain item from
 * the entity's weighted flag. The pose moves to the physical frame's centre, takes the
 * interpolated orientation, then shifts back half a block so the mesh spins about that centre.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.draviria.justifylasers.entity.CompanionCubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Extracted cube renderer: draws the cube's item mesh rotated about its physical frame's centre. */
public final class CompanionCubeRenderer extends ExtractedEntityRenderer<CompanionCubeEntity> {
	public CompanionCubeRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.shadowRadius = 0.5F;
	}

	@Override
	public void renderGeometry(CompanionCubeEntity cube, float yaw, float partialTick, PoseStack matrices,
			ModelDrawSource consumers, int light) {
		ItemStack model = new ItemStack(ModPortals.COMPANION_CUBE_ITEM);
		ItemStack weightedModel = new ItemStack(ModPortals.WEIGHTED_CUBE_ITEM);
		/* Offset from the interpolated entity position to the centre of the physical frame. */
		Vec3 center = cube.physicalFrame(partialTick).center().subtract(cube.getPosition(partialTick));
		// Balanced by popPose in the finally block, so the shared stack is restored even if mesh
		// rendering throws.
		matrices.pushPose();
		try {
			matrices.translate(center.x, center.y, center.z);
			matrices.mulPose(cube.orientation(partialTick));
			// Applied after the rotation, so this shift happens in the rotated frame and keeps the
			// mesh centred on the pivot.
			matrices.translate(-0.5, -0.5, -0.5);
			ResourceItemMeshes.render(SocketSkins.apply(cube.weighted() ? weightedModel : model, cube), matrices,
					consumers, light, OverlayTexture.NO_OVERLAY, null, -1);
		} finally {
			matrices.popPose();
		}
	}

	@Override
	public Identifier getTexture(CompanionCubeEntity entity) {
		// Uses the same weighted flag as the mesh choice, so the texture folder matches the drawn
		// item.
		return GameVersion.id("justify_portal_gun",
				"textures/entity/" + (entity.weighted() ? "weighted_cube" : "companion_cube") + "/body.png");
	}
}
