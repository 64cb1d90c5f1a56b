package net.draviria.justifylasers.chamber;

/**
 * The multi-cell chamber devices: id is the block id, width runs along the device's right and
 * height along its UP, in cells (at most 9 cells in all).
 */
public enum ChamberDevice {
    BUTTON("standing_button", 1, 2), EMITTER("portal_emitter", 2, 3), DOOR("portal_door", 3, 3);
    public final String id;
    public final int width, height;
    ChamberDevice(String id, int width, int height) { this.id = id; this.width = width; this.height = height; }
}
