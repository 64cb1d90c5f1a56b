// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.TextureTransform: only the members the program calls.
package net.minecraft.client.renderer.rendertype;

public final class TextureTransform {
    public static final TextureTransform DEFAULT_TEXTURING = new TextureTransform();

    private TextureTransform() {
    }
}
