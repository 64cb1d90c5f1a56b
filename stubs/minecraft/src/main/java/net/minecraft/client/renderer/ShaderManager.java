// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderManager: only the members the program calls.
package net.minecraft.client.renderer;

public class ShaderManager {
}
