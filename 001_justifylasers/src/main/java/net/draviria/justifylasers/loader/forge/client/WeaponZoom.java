/*
 * Holds scoped zoom state: an on/off toggle, a magnification chosen by scrolling, and an eased
 * magnification that the renderer reads as mouse sensitivity and a narrowed field of view. tick
 * must run once per client tick, so that the previous and current values bracket each frame's
 * interpolation.
 */
package net.draviria.justifylasers.loader.forge.client;

final class WeaponZoom {
    private boolean enabled;
    private double selectedMagnification = 4.0;
    private double previousMagnification = 1.0;
    private double currentMagnification = 1.0;

    void toggle() {
        enabled = !enabled;
    }

    boolean scroll(double delta) {
        if (!enabled) return false;
        // Each scroll unit moves the magnification by 0.5, clamped to 2–12; a non-finite delta is
        // ignored, but the scroll still counts as consumed while zoom is on.
        if (Double.isFinite(delta)) selectedMagnification = Math.max(2, Math.min(12,
                selectedMagnification + delta * 0.5));
        return true;
    }

    double magnification() {
        return selectedMagnification;
    }

    void tick(boolean available) {
        if (!available) enabled = false;
        previousMagnification = currentMagnification;
        double target = enabled ? selectedMagnification : 1.0;
        // Closes half the remaining gap each tick, for example 1, 2.5, 3.25, 3.625 toward 4, and
        // snaps once within 0.0001 so the sensitivity == 1.0 check in fieldOfView can match
        // exactly.
        currentMagnification += (target - currentMagnification) * 0.5;
        if (Math.abs(target - currentMagnification) < 0.0001) currentMagnification = target;
    }

    double mouseSensitivity(float partialTick) {
        double delta = Math.max(0, Math.min(1, partialTick));
        double magnification = previousMagnification
                + (currentMagnification - previousMagnification) * delta;
        return 1.0 / magnification;
    }

    double fieldOfView(double baseFov, float partialTick) {
        double sensitivity = mouseSensitivity(partialTick);
        if (sensitivity == 1.0) return baseFov;
        // Scales the tangent of the half-angle by 1/magnification so the image enlarges by exactly
        // that factor; a 70° base at 4× gives about 19.9°.
        double half = Math.atan(Math.tan(Math.toRadians(baseFov) / 2.0) * sensitivity);
        return Math.toDegrees(2.0 * half);
    }
}
