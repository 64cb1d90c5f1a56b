/*
 * Bundles the per-frame values of a laser render pass, such as level, partial tick, camera, pose
 * stack, draw source and frustum, into one record.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;

public record LaserRenderFrame(ClientLevel world, float tickDelta, Camera camera,
                               PoseStack matrixStack, ModelDrawSource consumers,
                               Frustum frustum) {
}
