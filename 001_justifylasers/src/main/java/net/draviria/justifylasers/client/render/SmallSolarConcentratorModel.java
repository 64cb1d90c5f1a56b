package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.draviria.justifylasers.block.entity.SolarConcentratorBlockEntity;
import net.draviria.justifylasers.industry.SolarExposure;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.Vec3;

/**
 * The one-block solar concentrator about its cell centre: a base plate, a post and a dish 0.84
 * across on top. A placed one tilts its dish towards the sun, its receiver lit while the sun is
 * up; without one it stands level and dark.
 */
public final class SmallSolarConcentratorModel {
    private static final int FRAME = 0xFF6B7480;

    public static void render(SolarConcentratorBlockEntity source, float delta, PoseStack matrices,
                              ModelDrawSource consumers, int light) {
        VertexConsumer out = consumers.getBuffer(RenderTypes.entitySolid(PrintedModelRenderer.WHITE));
        PrintedModelRenderer.box(matrices, out, -0.3F, -0.5F, -0.3F, 0.3F, -0.375F, 0.3F, FRAME, light);
        PrintedModelRenderer.box(matrices, out, -0.06F, -0.375F, -0.06F, 0.06F, -0.1F, 0.06F, FRAME, light);
        Vec3 sun = source == null || source.getLevel() == null ? null
                : SolarExposure.sunDirection(source.getLevel(), delta);
        float tilt = sun == null ? 0.0F : SolarConcentratorModel.sunTilt(sun);
        matrices.pushPose();
        matrices.translate(0.0F, -0.1F, 0.0F);
        matrices.mulPose(Axis.ZP.rotation(-tilt));
        SolarConcentratorModel.dish(matrices, out, 0.4F, sun != null && sun.y > 0.0, light);
        matrices.popPose();
    }

    private SmallSolarConcentratorModel() {
    }
}
