package net.draviria.justifylasers.client;

/** A sound with a playback phase and a duration, both in seconds. */
public interface PhasedSound {

    /**
     * Both values are in seconds; phase is the current playback position.
     */
    double phaseSeconds();

    double durationSeconds();
}
