/*
 * A fixed table of mover types, each with a string id, footprint width, panel thickness, rest
 * height and maximum travel, plus a count of parts.
 */
package net.draviria.justifylasers.loader.neoforge.mover;

public enum MoverKind {
    LIFT("lift_platform", 2, 0.1518, 0.33, 128),
    PISTON("piston_lift", 2, 0.389754, 0.65, 128),
    ARM("arm_panel", 1, 0.228973, 1.0, 16),
    ELEVATOR("test_chamber_elevator", 5, 0.2633, 0.6433, 128);

    public final String id;
    public final int width;
    public final double thickness;
    public final double restHeight;
    public final int maxTravel;

    MoverKind(String id, int width, double thickness, double restHeight, int maxTravel) {
        this.id = id;
        this.width = width;
        this.thickness = thickness;
        this.restHeight = restHeight;
        this.maxTravel = maxTravel;
    }

    /**
     * ARM always gives two parts; the others give width squared, so ELEVATOR gives 5 * 5 = 25.
     */
    public int parts() {
        return this == ARM ? 2 : width * width;
    }
}
