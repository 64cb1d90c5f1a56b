// Stand-in for Minecraft's net.minecraft.client.gui.font.TextRenderable: only the members the program calls.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

/** One drawable piece of prepared text (a glyph or an effect). */
public interface TextRenderable {
    void render(Matrix4f pose, VertexConsumer consumer, int light, boolean seeThrough);

    RenderType renderType(Font.DisplayMode mode);
}
