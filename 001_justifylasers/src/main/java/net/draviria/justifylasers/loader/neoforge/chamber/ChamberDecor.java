/*
 * Lists the chamber decoration kinds, each with a string id and a width and height; monitor()
 * groups the straight and angled monitor variants together.
 */
package net.draviria.justifylasers.loader.neoforge.chamber;

public enum ChamberDecor {
    CAMERA("security_camera", 1, 1), SIGN("chamber_sign", 2, 3), MONITOR("lab_monitor", 2, 1), MONITOR_ANGLED("lab_monitor_angled", 2, 1);
    public final String id;
    public final int width, height;

    ChamberDecor(String id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public boolean monitor() {
        return this == MONITOR || this == MONITOR_ANGLED;
    }
}
