/*
 * Exposes a level's chamber progress as one int.
 */
package net.draviria.justifylasers.client.chambers;

public interface ChamberLevelProgress {
	int chamberProgress();
}
