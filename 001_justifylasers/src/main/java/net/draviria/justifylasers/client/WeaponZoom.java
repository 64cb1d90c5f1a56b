/*
 * Holds a toggled weapon zoom: scrolling picks a magnification, tick eases the applied one toward
 * it, and rendering reads the interpolated value as a mouse sensitivity and field of view.
 */
package net.draviria.justifylasers.client;

final class WeaponZoom {
    private boolean enabled;
    private double selectedMagnification = 4;
    private double previousMagnification = 1;
    private double currentMagnification = 1;

    void toggle() {
        enabled = !enabled;
    }

    boolean scroll(double vertical) {
        if (!enabled) {
            return false;
        }
        if (Double.isFinite(vertical)) {
            // Half a step per scroll unit, kept within 2 to 12; non-finite input is ignored but
            // still consumed.
            selectedMagnification = Math.max(2, Math.min(12, selectedMagnification + vertical * 0.5));
        }
        return true;
    }

    double magnification() {
        return selectedMagnification;
    }

    void tick(boolean available) {
        if (!available) {
            enabled = false;
        }
        previousMagnification = currentMagnification;
        double target = enabled ? selectedMagnification : 1;
        // Closes half the gap each tick: from 1 toward 4 gives 2.5, then 3.25.
        currentMagnification += (target - currentMagnification) * 0.5;
        // Snap to the target once the difference is negligible.
        if (Math.abs(target - currentMagnification) < 0.0001) {
            currentMagnification = target;
        }
    }

    double mouseSensitivity(float delta) {
        double amount = Math.max(0, Math.min(1, delta));
        double magnification = previousMagnification
            + (currentMagnification - previousMagnification) * amount;
        return 1 / magnification;
    }

    double fieldOfView(double baseDegrees, float delta) {
        double sensitivity = mouseSensitivity(delta);
        if (sensitivity == 1) {
            return baseDegrees;
        }
        // Scales the tangent of the half angle by 1/magnification: 70 degrees at 4x gives about
        // 19.9.
        double tangent = Math.tan(Math.toRadians(baseDegrees) / 2);
        return Math.toDegrees(2 * Math.atan(tangent * sensitivity));
    }
}
