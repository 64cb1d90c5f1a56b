// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: only the members the program calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType SMOKE = register("smoke");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType EXPLOSION = register("explosion");

    private ParticleTypes() {
    }

    /**
     * Unlike Minecraft, this stub passes no override-limiter flag to SimpleParticleType.
     */
    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name),
            new SimpleParticleType());
    }
}
