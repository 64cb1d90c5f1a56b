/*
 * Turns per-tick button states into commands while a tag is active: 1 and 2 fire left or right, 3
 * and 4 open toward a side, 0 does nothing. Buttons already held when the tag starts must be
 * released before anything fires.
 */
package net.draviria.justifylasers.client;

final class TagInputState {
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int OPEN_LEFT = 3;
    static final int OPEN_RIGHT = 4;

    private boolean releaseRequired = true;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean lastRight;
    private long nextShot;

    int update(boolean tag, boolean left, boolean right, boolean open, long tick) {
        if (!tag) {
            releaseRequired = true;
            leftHeld = left;
            rightHeld = right;
            nextShot = tick;
            return 0;
        }

        if (!left && !right) {
            releaseRequired = false;
            leftHeld = false;
            rightHeld = false;
            return 0;
        }

        boolean leftPressed = left && !leftHeld;
        boolean rightPressed = right && !rightHeld;
        leftHeld = left;
        rightHeld = right;
        // Press edges are tracked above even while gated, so a button held through the gate is
        // never taken as a new press later.
        if (releaseRequired) {
            return 0;
        }

        if (open) {
            if (!leftPressed && !rightPressed) {
                return 0;
            }
            releaseRequired = true;
            return rightPressed ? OPEN_RIGHT : OPEN_LEFT;
        }

        if (tick < nextShot) {
            return 0;
        }

        nextShot = tick + 2;
        // Alternates when both buttons are held: lastRight false gives RIGHT, then LEFT, with at
        // most one shot every 2 ticks.
        lastRight = right && (!left || !lastRight);
        return lastRight ? RIGHT : LEFT;
    }
}
