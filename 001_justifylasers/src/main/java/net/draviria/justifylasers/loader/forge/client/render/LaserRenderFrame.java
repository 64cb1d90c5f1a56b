/*
 * Bundles the client level, partial tick, camera, pose stack, buffer source and frustum so one
 * render pass can hand them on together.
 */
package net.draviria.justifylasers.loader.forge.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;

public record LaserRenderFrame(
        ClientLevel world,
        float tickDelta,
        Camera camera,
        PoseStack matrixStack,
        MultiBufferSource consumers,
        Frustum frustum) {}
