package net.draviria.justifylasers.loader.forge.client;

/** A sound source that can be bound to a phased sound. */
public interface PhasedSoundSource {
    /**
     * Links this source to the given phased sound.
     */
    void justifylasers$bindPhase(PhasedSound phase);
}
