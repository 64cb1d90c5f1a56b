// Stand-in for Minecraft's net.minecraft.client.particle.QuadParticleGroup: only the members the program calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.state.level.QuadParticleRenderState;

/** The quad particles of one render type, and the render state a frame extracts them into. */
public class QuadParticleGroup {
    private final ParticleRenderType particleType;
    private final QuadParticleRenderState particleTypeRenderState = new QuadParticleRenderState();

    public QuadParticleGroup(ParticleRenderType particleType) {
        this.particleType = particleType;
    }

    /** The render state of this frame's particles; the stand-in spawns no particles, so it is left as it is. */
    public QuadParticleRenderState extractRenderState(float partialTick) {
        return particleTypeRenderState;
    }
}
