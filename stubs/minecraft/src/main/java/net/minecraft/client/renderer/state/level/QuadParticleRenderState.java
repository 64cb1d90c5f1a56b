// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.QuadParticleRenderState: only the members the program calls.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
