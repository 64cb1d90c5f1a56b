/*
 * Bundles the client level, partial tick, camera, pose stack, draw source and frustum into one
 * immutable value for a frame's laser rendering.
 */
package net.draviria.justifylasers.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;

public record LaserRenderFrame(ClientLevel world, float tickDelta, Camera camera, PoseStack matrixStack,
                               ModelDrawSource consumers, Frustum frustum) {
}
