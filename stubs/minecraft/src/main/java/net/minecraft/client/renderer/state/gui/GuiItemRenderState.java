// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiItemRenderState: one item of a GUI frame.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.renderer.item.ItemStackRenderState;

import org.joml.Matrix3x2f;

/** An item's resolved model drawn in the 16x16 slot at (x, y) under the pose. */
public record GuiItemRenderState(Matrix3x2f pose, ItemStackRenderState itemStackRenderState, int x, int y) {
}
