/*
 * Lets an implementer be handed a PhasedSound through one hook method.
 */
package net.draviria.justifylasers.client;

public interface PhasedSoundSource {

    void justifylasers$bindPhase(PhasedSound sound);
}
