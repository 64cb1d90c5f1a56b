/*
 * Builds four baked models at class load, one per material layer, each holding a left and right
 * leg part with identical boxes and its own 16×16 texture. On each render call it copies the
 * wearer's current leg pose and scale onto the shared parts of every layer. It then draws the
 * layer with the armor cutout render type, and draws it again into the glint buffer when
 * requested.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Renders the worn jumper boots layers, following the wearer's leg poses. */
public final class JumperBootsRenderer {
	private record Parts(ModelPart left, ModelPart right, Identifier texture) {}

	/**
	 * List order is draw order; the parts are shared static instances rebuilt once.
	 */
	private static final List<Parts> PARTS = List.of(
		parts("white"), parts("dark"), parts("metal"), parts("cyan"));

	/**
	 * Both legs get the same boxes, all sampling from texture offset (0,0); an unrecognized
	 * material yields empty parts.
	 */
	private static Parts parts(String material) {
		MeshDefinition data = new MeshDefinition();
		for (String leg : new String[]{"left", "right"}) {
			CubeListBuilder b = CubeListBuilder.create().texOffs(0, 0);
			switch (material) {
				case "white" -> b.addBox(-2.25F, 6.0F, -2.3F, 4.5F, 4.8F, 1.1F)
					.addBox(-2.25F, 8.7F, -4.0F, 4.5F, 2.3F, 5.4F)
					.addBox(-2.3F, 6.0F, 1.5F, 4.6F, 4.8F, 1.1F);
				case "dark" -> b.addBox(-2.5F, 10.8F, -4.4F, 5.0F, 1.25F, 7.4F)
					.addBox(-2.35F, 5.7F, -2.35F, 4.7F, 0.9F, 4.7F);
				case "metal" -> b.addBox(-0.65F, 2.5F, 3.2F, 1.3F, 2.4F, 0.8F)
					.addBox(-0.65F, 4.5F, 4.0F, 1.3F, 4.8F, 0.8F)
					.addBox(-0.65F, 9.0F, 3.0F, 1.3F, 2.7F, 1.8F);
				case "cyan" -> b.addBox(-1.25F, 7.0F, -2.35F, 2.5F, 0.6F, 0.12F);
				default -> {}
			}
			data.getRoot().addOrReplaceChild(leg, b, PartPose.ZERO);
		}
		ModelPart root = LayerDefinition.create(data, 16, 16).bakeRoot();
		return new Parts(root.getChild("left"), root.getChild("right"),
			GameVersion.id("justify_portal_gun", "textures/item/jumper_boots_" + material + ".png"));
	}

	public static void render(PoseStack matrices, ModelDrawSource consumers, int light,
			HumanoidModel<?> body, boolean glint) {
		// The pop in finally keeps the stack balanced even if drawing throws.
		matrices.pushPose();
		try {
			for (Parts parts : PARTS) {
				// Since the parts are shared, pose and scale are overwritten on each call; scale
				// is copied field by field as well as the stored pose.
				parts.left.loadPose(body.leftLeg.storePose());
				parts.right.loadPose(body.rightLeg.storePose());
				parts.left.xScale = body.leftLeg.xScale; parts.left.yScale = body.leftLeg.yScale;
				parts.left.zScale = body.leftLeg.zScale; parts.right.xScale = body.rightLeg.xScale;
				parts.right.yScale = body.rightLeg.yScale; parts.right.zScale = body.rightLeg.zScale;
				VertexConsumer out = consumers.getBuffer(RenderTypes.armorCutoutNoCull(parts.texture));
				parts.left.render(matrices, out, light, OverlayTexture.NO_OVERLAY);
				parts.right.render(matrices, out, light, OverlayTexture.NO_OVERLAY);
				// Glint redraws the same geometry into a second buffer.
				if (glint) {
					VertexConsumer shine = consumers.getBuffer(RenderTypes.armorEntityGlint());
					parts.left.render(matrices, shine, light, OverlayTexture.NO_OVERLAY);
					parts.right.render(matrices, shine, light, OverlayTexture.NO_OVERLAY);
				}
			}
		} finally {
			matrices.popPose();
		}
	}

	private JumperBootsRenderer() {}
}
