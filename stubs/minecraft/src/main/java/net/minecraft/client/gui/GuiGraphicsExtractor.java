// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: only the members the program calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.Deque;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

/**
 * Collects a frame's GUI drawing into a render state. The stand-in keeps the pose and scissor stacks that callers
 * read, the textured rectangles blitted by texture name and the items with their resolved models; fills, text and
 * GPU texture blits draw nothing.
 */
public class GuiGraphicsExtractor {
    public final GuiRenderState guiRenderState;
    public final ScissorStack scissorStack = new ScissorStack();
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(GuiRenderState guiRenderState) {
        this.guiRenderState = guiRenderState;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
    }

    public void text(Font font, Component text, int x, int y, int color) {
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, regionWidth, regionHeight, textureWidth, textureHeight, -1);
    }

    /**
     * The texture's region (u, v, regionWidth x regionHeight, in pixels of a textureWidth x textureHeight texture)
     * drawn over width x height at (x, y), tinted by the color: it goes into the frame's GUI render state.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        guiRenderState.submitGuiElement(new BlitRenderState(pipeline, texture, new Matrix3x2f(pose), x, y, x + width,
            y + height, u / textureWidth, (u + regionWidth) / textureWidth, v / textureHeight,
            (v + regionHeight) / textureHeight, color));
    }

    /**
     * The entity's stack in the 16x16 slot at (x, y): its item model, brought up to date for the GUI, goes into the
     * frame's GUI render state.
     */
    public void item(LivingEntity entity, ItemStack stack, int x, int y, int seed) {
        if (stack.isEmpty()) return;
        ItemStackRenderState state = new ItemStackRenderState();
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, stack, ItemDisplayContext.GUI,
            entity == null ? null : entity.level(), entity, seed);
        guiRenderState.submitItem(new GuiItemRenderState(new Matrix3x2f(pose), state, x, y));
    }

    private void innerBlit(RenderPipeline pipeline, GpuTextureView texture, GpuSampler sampler, int x0, int x1, int y0,
            int y1, float u0, float u1, float v0, float v1, int color) {
    }

    /** The nested scissor areas; the program only reads the innermost one, none while nothing is pushed. */
    public static class ScissorStack {
        private final Deque<ScreenRectangle> stack = new ArrayDeque<>();

        public ScreenRectangle peek() {
            return stack.peekLast();
        }
    }
}
