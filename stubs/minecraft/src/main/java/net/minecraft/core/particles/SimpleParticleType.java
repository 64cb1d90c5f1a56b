// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: only the members the program calls.
package net.minecraft.core.particles;

/** A particle kind without settings; it is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
