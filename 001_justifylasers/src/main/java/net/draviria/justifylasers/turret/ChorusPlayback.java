/*
 * Tracks a playback age in ticks that starts at -1 and advances only on audible ticks. tick
 * returns true 30 ticks after reaching duration, or after 60 silent ticks before starting or 10
 * once started; silence within 10 ticks of the end jumps to duration.
 */
package net.draviria.justifylasers.turret;

public final class ChorusPlayback {
    private int age = -1;
    private int silentTicks;

    public int age() {
        return age;
    }

    public boolean tick(boolean audible, int duration) {
        if (age >= duration) {
            return ++age >= duration + 30;
        }
        if (audible) {
            age++;
            silentTicks = 0;
            return false;
        }
        if (age >= duration - 10) {
            age = duration;
            return false;
        }
        return ++silentTicks >= (age < 0 ? 60 : 10);
    }
}
