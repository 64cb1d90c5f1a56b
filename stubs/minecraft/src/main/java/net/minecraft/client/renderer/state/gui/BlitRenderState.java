// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.BlitRenderState: one textured rectangle of a GUI frame.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/** A texture drawn over the rectangle (x0, y0)-(x1, y1) under the pose, tinted by the ARGB color. */
public record BlitRenderState(RenderPipeline pipeline, Identifier texture, Matrix3x2f pose, int x0, int y0, int x1,
        int y1, float u0, float u1, float v0, float v1, int color) {
}
