package net.draviria.justifylasers.loader.neoforge.client;

/**
 * Client-owned weapon magnification, blended once per client tick and interpolated per frame.
 */
final class WeaponZoom {
    private boolean enabled;
    private double selectedMagnification = 4;
    private double previousMagnification = 1;
    private double currentMagnification = 1;

    /** Toggles zoom between neutral and the selected magnification. */
    void toggle() { enabled = !enabled; }
    /**
     * Changes the selected magnification while zoom is enabled.
     *
     * @param amount positive values increase magnification and negative values decrease it
     * @return true when the event is consumed by zoom
     */
    boolean scroll(double amount) {
        if (!enabled) return false;
        // Non-finite input is ignored but still consumed. Each unit steps .5, clamped to 2–12.
        if (Double.isFinite(amount)) selectedMagnification = Math.max(2, Math.min(12,
                selectedMagnification + amount * .5));
        return true;
    }

    /** Returns the selected magnification independent of the currently rendered interpolation. */
    double magnification() { return selectedMagnification; }

    /**
     * Advances the interpolation once per client tick and cancels zoom when it is not allowed.
     *
     * @param active false cancels zoom
     */
    void tick(boolean active) {
        // Disallowed zoom is switched off, and stays off after returning until toggled again.
        if (!active) enabled = false;
        previousMagnification = currentMagnification;
        double target = enabled ? selectedMagnification : 1;
        // Halves the remaining distance each tick, then snaps within 1e-4. Going from 1 to 4
        // passes 2.5, then 3.25.
        currentMagnification += (target - currentMagnification) * .5;
        if (Math.abs(target - currentMagnification) < .0001) currentMagnification = target;
    }

    /** Returns the mouse sensitivity scale, the inverse of the interpolated magnification. */
    double mouseSensitivity(float delta) {
        double weight = Math.max(0, Math.min(1, delta));
        return 1 / (previousMagnification + (currentMagnification - previousMagnification) * weight);
    }

    /** Narrows the given field of view in degrees by the interpolated magnification. */
    double fieldOfView(double fov, float delta) {
        double multiplier = mouseSensitivity(delta);
        // Scales the tangent of the half angle: 70° at 4× narrows to about 19.9°.
        return multiplier == 1 ? fov : Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(fov) / 2) * multiplier));
    }
}
