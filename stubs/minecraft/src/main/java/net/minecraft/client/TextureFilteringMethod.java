// Stand-in for Minecraft's net.minecraft.client.TextureFilteringMethod: only the members the program calls.
package net.minecraft.client;

/** How textures are sampled: plainly, or with rotated-grid supersampling. */
public enum TextureFilteringMethod {
    NONE,
    RGSS
}
