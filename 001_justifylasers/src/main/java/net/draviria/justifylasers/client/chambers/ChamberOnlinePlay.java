// Stand-in for online play reporting: this build has no catalog server to report to, so it answers "offline".
package net.draviria.justifylasers.client.chambers;

import java.io.IOException;
import java.util.UUID;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.network.ChamberRunPacket;
import net.minecraft.client.Minecraft;

/**
 * Reports the runs of downloaded chambers (the server's ChamberRunPacket) to the catalog they came
 * from, and reads and sets the player's rating there. Offline here: runs are not reported and
 * ratings cannot be read.
 */
public final class ChamberOnlinePlay {
	private ChamberOnlinePlay() {}

	public static void receive(ChamberRunPacket packet) {
	}

	public static void tick(Minecraft minecraft) {
	}

	/** Sends runs still waiting to be reported. */
	public static void flush() {
	}

	/** The chamber's rating with the player's stars, after setting them when stars is 1 to 5. */
	public static ChamberCatalog.Rating rating(UUID chamber, int stars) throws IOException {
		throw new ChamberCatalog.Failure("network");
	}
}
