package net.draviria.justifylasers.client.chambers;

import net.draviria.justifylasers.chambers.ChamberMusicTrack;
import net.draviria.justifylasers.network.ChamberMusicPacket;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Chamber background music: the track the server names for the chamber being played, looping
 * while in that world, and the music screen's preview of a track. While either plays, vanilla
 * music waits (ChamberMusicMixin). A track is the sound "music.<id>" of the Test Chambers addon.
 */
public final class ChamberMusic {
	/** The server's track for the current world. */
	private static String track = ChamberMusicTrack.NONE.id;
	private static Voice playing;
	/** A world track that stopped by itself (a looping track only does when it cannot play); not restarted. */
	private static String ended;

	private ChamberMusic() {}

	/** The music packet also carries the chamber's timeline, which the portal HUD reads. */
	public static void receive(ChamberMusicPacket packet) {
		track = packet.track();
		ChamberTimeClient.receive(packet.timeline());
	}

	public static boolean active() {
		return playing != null;
	}

	public static boolean previewing() {
		return playing != null && playing.preview;
	}

	public static void preview(String id) {
		stop();
		start(id, true);
	}

	public static void stopPreview() {
		if (previewing()) stop();
	}

	public static void tick(Minecraft minecraft) {
		// Leaving the world forgets its track; the next world's server names its own.
		if (minecraft.level == null) track = ChamberMusicTrack.NONE.id;
		if (playing != null && !minecraft.getSoundManager().isActive(playing)) {
			if (!playing.preview) ended = playing.track;
			stop();
		}
		if (previewing()) return;
		if (!track.equals(ended)) ended = null;
		if (playing != null && !playing.track.equals(track)) stop();
		if (playing == null && ended == null) start(track, false);
	}

	private static void start(String id, boolean preview) {
		if (id.equals(ChamberMusicTrack.NONE.id)) return;
		playing = new Voice(id, preview);
		Minecraft.getInstance().getSoundManager().play(playing);
	}

	private static void stop() {
		if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
		playing = null;
	}

	/** Follows the listener, so the music is heard the same wherever the player goes. */
	private static final class Voice extends AbstractTickableSoundInstance {
		final String track;
		final boolean preview;

		Voice(String track, boolean preview) {
			super(SoundEvent.createVariableRangeEvent(ChamberMenuMedia.id("music." + track)), SoundSource.MUSIC,
					RandomSource.create());
			this.track = track;
			this.preview = preview;
			looping = !preview;
			delay = 0;
			tick();
		}

		@Override
		public void tick() {
			var player = Minecraft.getInstance().player;
			if (player == null) return;
			x = player.getX();
			y = player.getEyeY();
			z = player.getZ();
		}
	}
}
