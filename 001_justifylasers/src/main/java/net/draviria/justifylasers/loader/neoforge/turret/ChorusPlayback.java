package net.draviria.justifylasers.loader.neoforge.turret;

/** Tracks how far a chorus has played and reports when it has finished or gone silent. */
public final class ChorusPlayback {
    /**
     * -1 means playback has not started.
     */
    private int age = -1;
    private int silentTicks;

    public int age() {
        return age;
    }

    /**
     * Returns true when done. After reaching duration it waits 30 more ticks. Silence more than 10
     * ticks before the end gives up after 60 ticks if never started, else 10. Silence within the
     * last 10 ticks jumps straight to duration.
     */
    public boolean tick(boolean playing, int duration) {
        if (age >= duration) {
            return ++age >= duration + 30;
        }
        if (!playing) {
            if (age < duration - 10) {
                return ++silentTicks >= (age < 0 ? 60 : 10);
            }
            age = duration;
            return false;
        }
        ++age;
        silentTicks = 0;
        return false;
    }
}
