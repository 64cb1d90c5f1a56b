package net.draviria.justifylasers.energy;

/**
 * What a Lasers-addon laser part does, where the client treats it apart: block collection parts
 * draw the collector and its contents. Other parts have no module here (null).
 */
public enum LaserModule {
    BLOCK_COLLECTION
}
