// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only the members the program calls.
package net.minecraft.core.particles;

/** A particle kind with its settings. */
public interface ParticleOptions {
}
