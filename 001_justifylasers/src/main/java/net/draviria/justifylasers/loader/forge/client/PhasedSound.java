package net.draviria.justifylasers.loader.forge.client;

/** A sound that reports its phase and duration in seconds. */
public interface PhasedSound {
    /**
     * Current playback position in seconds.
     */
    double phaseSeconds();

    double durationSeconds();
}
