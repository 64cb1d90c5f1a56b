/*
 * Fixed table of the four mover kinds, each pairing a string id with a width, panel thickness,
 * resting height and maximum travel distance, plus a part count derived from the width.
 */
package net.draviria.justifylasers.mover;

public enum MoverKind {
    LIFT("lift_platform", 2, 0.1518D, 0.33D, 128),
    PISTON("piston_lift", 2, 0.389754D, 0.65D, 128),
    ARM("arm_panel", 1, 0.228973D, 1.0D, 16),
    ELEVATOR("test_chamber_elevator", 5, 0.2633D, 0.6433D, 128);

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

    public int parts() {
        // ARM always counts 2 parts; the others are square grids, so LIFT (width 2) gives 4 and
        // ELEVATOR (width 5) gives 25.
        return this == ARM ? 2 : width * width;
    }
}
