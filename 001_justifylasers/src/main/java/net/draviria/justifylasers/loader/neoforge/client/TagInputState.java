/*
 * Converts per-tick left, right and shift key states into at most one action code, 0 meaning none.
 */
package net.draviria.justifylasers.loader.neoforge.client;

final class TagInputState {
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int OPEN_LEFT = 3;
    static final int OPEN_RIGHT = 4;
    /**
     * Starts true, so keys already down when tracking begins are ignored until both are released.
     */
    private boolean releaseRequired = true;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean lastRight;
    private long nextShot;

    int update(boolean active, boolean left, boolean right, boolean shift, long tick) {
        if (!active) {
            releaseRequired = true;
            leftHeld = left;
            rightHeld = right;
            // Resetting the cooldown lets the first shot after reactivation fire at once.
            nextShot = tick;
            return 0;
        }
        if (!left && !right) {
            releaseRequired = false;
            rightHeld = false;
            leftHeld = false;
            return 0;
        }

        boolean openedLeft = left && !leftHeld;
        boolean openedRight = right && !rightHeld;
        leftHeld = left;
        rightHeld = right;
        if (releaseRequired) return 0;
        if (shift) {
            if (!openedLeft && !openedRight) return 0;
            releaseRequired = true;
            // Right wins when both keys are pressed on the same tick.
            return openedRight ? OPEN_RIGHT : OPEN_LEFT;
        }
        if (tick < nextShot) return 0;
        // Holding a key fires every second tick: a shot at tick 10 blocks tick 11 and allows 12.
        nextShot = tick + 2L;
        // With both buttons held, shots alternate between left and right.
        boolean selectedRight = right && (!left || !lastRight);
        lastRight = selectedRight;
        return selectedRight ? RIGHT : LEFT;
    }
}
