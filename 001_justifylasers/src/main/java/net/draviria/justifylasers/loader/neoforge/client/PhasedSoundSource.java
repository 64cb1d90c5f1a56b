/*
 * Declares one hook that binds a PhasedSound to the implementing object.
 */
package net.draviria.justifylasers.loader.neoforge.client;

public interface PhasedSoundSource {
    void justifylasers$bindPhase(PhasedSound bind);
}
