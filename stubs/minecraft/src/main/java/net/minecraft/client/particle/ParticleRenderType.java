// Stand-in for Minecraft's net.minecraft.client.particle.ParticleRenderType: only the members the program calls.
package net.minecraft.client.particle;

/** A way particles are drawn, by name; particles of one type are drawn together. */
public record ParticleRenderType(String name) {
}
