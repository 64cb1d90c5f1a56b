/*
 * Reports a phase and a duration, both in seconds, for a sound.
 */
package net.draviria.justifylasers.loader.neoforge.client;

public interface PhasedSound {
    double phaseSeconds();
    double durationSeconds();
}
