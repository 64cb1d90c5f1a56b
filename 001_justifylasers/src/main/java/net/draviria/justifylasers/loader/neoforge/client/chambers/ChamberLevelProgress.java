package net.draviria.justifylasers.loader.neoforge.client.chambers;

/** Exposes a level's chamber progress counter. */
public interface ChamberLevelProgress {
	int chamberProgress();
}
