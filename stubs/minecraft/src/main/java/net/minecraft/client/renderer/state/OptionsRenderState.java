// Stand-in for Minecraft's net.minecraft.client.renderer.state.OptionsRenderState: only the members the program calls.
package net.minecraft.client.renderer.state;

import net.minecraft.client.TextureFilteringMethod;

public class OptionsRenderState {
    public boolean ambientOcclusion = true;
    public boolean cutoutLeaves = true;
    public float glintStrength = 0.75F;
    public int menuBackgroundBlurriness = 5;
    public TextureFilteringMethod textureFiltering;
}
