// Stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: only the members the program calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound of an event at a position, with the fields subclasses set. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier location;
    protected final SoundSource source;
    protected final RandomSource random;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;
    protected boolean relative;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.location = sound.location();
        this.source = source;
        this.random = random;
    }

    @Override
    public float getVolume() {
        // Returns the field as set, unlike Minecraft, which multiplies it by a volume sampled from
        // the resolved sound.
        return volume;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }
}
