/*
 * Lets an implementing object report chamber progress as one integer.
 */
package net.draviria.justifylasers.loader.forge.client.chambers;

public interface ChamberLevelProgress {
    int chamberProgress();
}
