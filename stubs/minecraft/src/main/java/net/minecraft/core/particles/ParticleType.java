// Stand-in for Minecraft's net.minecraft.core.particles.ParticleType: only the members the program calls.
package net.minecraft.core.particles;

/** A kind of particle. */
public abstract class ParticleType<T extends ParticleOptions> {
}
