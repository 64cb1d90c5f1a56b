/*
 * Plays the chamber menu's own audio on a daemon thread, apart from the game's sound engine:
 * looped ambient music plus short effect clips decoded from OGG resources. The static start, stop,
 * active and play methods guard a single Session under the class lock. play only queues a clip
 * name; the session thread drains that queue, mixes 20 ms blocks of 44.1 kHz stereo, and writes
 * them to a Java Sound line whose blocking write paces the loop. The session publishes progress
 * through the volatile status fields, and stop resets gain and readiness after closing it.
 */
package net.draviria.justifylasers.client.chambers;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.draviria.justifylasers.JustifyLasers;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class ChamberAudio {
	/**
	 * The running session, or null; it is read and written only inside the synchronized static
	 * methods.
	 */
	private static Session session;
	/**
	 * Output frames mixed so far, 882 per block; only the session thread writes it.
	 */
	public static volatile long mixedFrames;
	public static volatile float lastMusicGain;
	public static volatile boolean outputReady;

	private ChamberAudio() {}

	public static synchronized void start(ResourceManager resources) {
		if (session == null) {
			session = new Session(resources);
			session.start();
		}
	}

	public static synchronized void stop() {
		if (session != null) {
			session.close();
			session = null;
		}
		lastMusicGain = 0;
		outputReady = false;
	}

	public static synchronized boolean active() {
		// A session that fails closes itself in the finally block of run, so this turns false even
		// before stop clears the field.
		return session != null && !session.closed;
	}

	public static synchronized void play(String name) {
		// offer drops the name when eight events are already waiting.
		if (session != null)
			session.events.offer(name);
	}

	private record Clip(short[] samples, int channels, int rate) {
		int frames() {
			return samples.length / channels;
		}

		/**
		 * Interpolates linearly between a frame and the next one. The next index is clamped to the
		 * last frame and the channel to the clip's last channel, so a mono clip feeds both
		 * outputs. For frame 2.25 the result is 0.75 of frame 2 plus 0.25 of frame 3, divided by
		 * 32768 into the range -1 to just under 1.
		 */
		float sample(double frame, int channel) {
			int whole = (int) frame;
			double fraction = frame - whole;
			int leftIndex = whole * channels + Math.min(channel, channels - 1);
			int rightIndex = Math.min(whole + 1, frames() - 1) * channels + Math.min(channel, channels - 1);
			return (float) ((samples[leftIndex] * (1 - fraction) + samples[rightIndex] * fraction) / 32768);
		}
	}

	private static final class Voice {
		final Clip clip;
		double cursor;

		Voice(Clip clip) {
			this.clip = clip;
		}
	}

	private static final class Session extends Thread implements AutoCloseable {
		final ResourceManager resources;
		final ArrayBlockingQueue<String> events = new ArrayBlockingQueue<>(8);
		volatile boolean closed;
		/**
		 * Volatile so that close, called from another thread, sees the line once run has created
		 * it.
		 */
		volatile SourceDataLine line;

		Session(ResourceManager resources) {
			super("Justify chamber audio");
			this.resources = resources;
			setDaemon(true);
		}

		/**
		 * Decodes one named OGG fully into memory and rejects files over 4 MiB, streams outside
		 * one or two channels or 8 to 96 kHz, and streams over 16 million total samples. The
		 * decoder handle and every native buffer are freed in finally blocks, even when validation
		 * throws.
		 */
		private Clip load(String name) throws Exception {
			byte[] bytes;
			try (InputStream in = resources.open(ChamberMenuMedia.id("sounds/menu/" + name + ".ogg"))) {
				// Reading one byte past the limit detects an oversized file without reading all of
				// it.
				bytes = in.readNBytes(4194305);
			}
			if (bytes.length > 4194304)
				throw new IllegalArgumentException("Menu sound exceeds budget");
			ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
			Clip clip;
			try {
				encoded.put(bytes).flip();
				try (MemoryStack stack = MemoryStack.stackPush()) {
					IntBuffer error = stack.mallocInt(1);
					long stream = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
					if (stream == 0)
						throw new IllegalArgumentException("Invalid menu OGG: " + name);
					try (STBVorbisInfo info = STBVorbisInfo.malloc()) {
						STBVorbis.stb_vorbis_get_info(stream, info);
						int channels = info.channels();
						int rate = info.sample_rate();
						int frames = STBVorbis.stb_vorbis_stream_length_in_samples(stream);
						if (channels < 1 || channels > 2 || rate < 8000 || rate > 96000 || frames < 1
								|| (long) frames * channels > 16000000)
							throw new IllegalArgumentException("Invalid menu sound dimensions");
						short[] samples = new short[frames * channels];
						ShortBuffer shorts = MemoryUtil.memAllocShort(4096 * channels);
						try {
							// Decodes at most 4096 frames per call and stops early if the session
							// closes.
							for (int offset = 0; offset < samples.length && !closed;) {
								shorts.clear();
								int n = STBVorbis.stb_vorbis_get_samples_short_interleaved(stream, channels, shorts)
										* channels;
								if (n == 0)
									break;
								// The copy is capped at the array's remaining space in case the
								// decoder yields more than the reported length.
								shorts.get(samples, offset, Math.min(n, samples.length - offset));
								offset += n;
							}
							clip = new Clip(samples, channels, rate);
						} finally {
							MemoryUtil.memFree(shorts);
						}
					} finally {
						STBVorbis.stb_vorbis_close(stream);
					}
				}
			} finally {
				MemoryUtil.memFree(encoded);
			}
			return clip;
		}

		@Override
		public void run() {
			try {
				var clips = new HashMap<String, Clip>();
				// All five clips load before output opens; any failed load ends the session
				// through the catch below.
				for (String name : new String[] { "ambient", "accept", "back", "focus", "flip" }) {
					if (closed)
						return;
					clips.put(name, load(name));
				}
				if (closed)
					return;
				boolean silent = Boolean.getBoolean("justify.chamberAudioSilent");
				// The 8820-byte buffer holds 2205 frames of 4 bytes, about 50 ms or 2.5 mixing
				// blocks.
				var format = new AudioFormat(44100, 16, 2, true, false);
				var output = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
				line = output;
				output.open(format, 8820);
				// Close may have run before this output was opened and so missed it; it is closed
				// here before returning.
				if (closed) {
					output.close();
					return;
				}
				output.start();
				outputReady = true;
				Clip music = clips.get("ambient");
				double musicFrame = 0;
				float gain = 0;
				var voices = new ArrayList<Voice>();
				// One block of 882 frames at 4 bytes each, which is 20 ms of audio.
				byte[] pcm = new byte[882 * 4];
				while (!closed) {
					for (String event; (event = events.poll()) != null;) {
						Clip clip = clips.get(event);
						if (clip != null) {
							// At most eight effects play at once; a new one evicts the oldest.
							if (voices.size() == 8)
								voices.remove(0);
							voices.add(new Voice(clip));
						}
					}
				// Music fades out during a preview, and both volumes are read again for every
				// block.
				float desired = ChamberMusic.previewing() ? 0f : ChamberMenuSettings.volume;
				lastMusicGain = desired;
				for (int frame = 0; frame < 882; frame++) {
						// Moves the gain 0.4% of the remaining distance each frame, so a volume
						// change glides over a few hundred frames instead of jumping.
						gain += (desired - gain) * 0.004f;
						for (int channel = 0; channel < 2; channel++) {
							float value = music.sample(musicFrame, channel) * gain;
							for (Voice voice : voices)
								if (voice.cursor < voice.clip.frames())
									value += voice.clip.sample(voice.cursor, channel) * ChamberMenuSettings.effectsVolume;
							int sample = Math.max(-32768, Math.min(32767, Math.round(value * 32767)));
							int at = frame * 4 + channel * 2;
							pcm[at] = (byte) sample;
							pcm[at + 1] = (byte) (sample >> 8);
						}
						// Steps by the clip rate over the output rate and wraps to loop; a 48 kHz
						// clip advances about 1.088 source frames per output frame.
						musicFrame = (musicFrame + music.rate / 44100.0) % music.frames();
						for (Voice voice : voices)
							voice.cursor += voice.clip.rate / 44100.0;
					}
					voices.removeIf(v -> v.cursor >= v.clip.frames());
					mixedFrames += 882;
					// The silent property still mixes and counts frames but outputs zeros.
					if (silent)
						Arrays.fill(pcm, (byte) 0);
					if (!closed)
						line.write(pcm, 0, pcm.length);
				}
			} catch (Exception e) {
				// Failures after close come from closing the line under a running write, so only
				// earlier ones are logged.
				if (!closed)
					JustifyLasers.LOGGER.warn("Independent chamber audio unavailable", e);
			} finally {
				close();
			}
		}

		/**
		 * Runs from either thread, possibly more than once; the line is read into a local because
		 * run may also be closing it.
		 */
		@Override
		public void close() {
			closed = true;
			events.clear();
			LockSupport.unpark(this);
			var output = line;
			if (output != null) {
				output.stop();
				output.flush();
				output.close();
				line = null;
			}
		}
	}
}
