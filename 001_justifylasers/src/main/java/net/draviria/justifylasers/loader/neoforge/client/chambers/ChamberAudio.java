/*
 * Plays the chamber menu's audio through Java Sound on its own daemon thread, apart from the
 * game's sound engine. start creates a single Session. That session decodes five OGG clips from
 * the resource manager, opens a 44.1 kHz 16-bit stereo line and then loops: it drains effect names
 * queued by play, mixes the looping ambient clip with up to eight effect voices into 20 ms blocks,
 * and writes each block to the line. stop closes the session and resets the gain and readiness
 * fields. Callers and the mixer thread share only the volatile fields and the event queue.
 */
package net.draviria.justifylasers.loader.neoforge.client.chambers;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ChamberAudio {
	private static Session session;
	/**
	 * Running count of frames mixed by the session thread, 882 per block; stop does not reset it.
	 */
	public static volatile long mixedFrames;
	public static volatile float lastMusicGain;
	public static volatile boolean outputReady;

	/**
	 * Only the first call creates a session. Later calls do nothing until stop clears the field,
	 * even if the session has already shut itself down after an error.
	 */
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
		lastMusicGain = 0f;
		outputReady = false;
	}

	/**
	 * Returns false both when there is no session and when the session thread closed itself after
	 * a failure, because that path leaves the field set.
	 */
	public static synchronized boolean active() {
		return session != null && !session.closed;
	}

	public static synchronized void play(String name) {
		// offer never blocks. With eight names already waiting, further effects are dropped, and
		// with no session they are ignored.
		if (session != null) session.events.offer(name);
	}

	private ChamberAudio() {}

	/** One loop's PCM at the clip's own rate; playback is resampled to 44.1 kHz. */
	private record Clip(short[] samples, int channels, int rate) {
		int frames() {
			return samples.length / channels;
		}

		/** Linear interpolation between neighbouring frames. */
		float sample(double frame, int channel) {
			int index = (int) frame;
			double fraction = frame - index;
			// The channel is clamped to the clip's last channel, so a mono clip feeds both left
			// and right. For frame 2.25 of a stereo clip, channel 1 reads indices 5 and 7,
			// weighted 0.75 and 0.25.
			int first = index * channels + Math.min(channel, channels - 1);
			// The following frame is clamped to the last one, so reading the final frame stays
			// inside the array.
			int second = Math.min(index + 1, frames() - 1) * channels + Math.min(channel, channels - 1);
			return (float) ((samples[first] * (1.0 - fraction) + samples[second] * fraction) / 32768.0);
		}
	}

	private static final class Voice {
		final Clip clip;
		/**
		 * Position in the clip's own frames. It advances by clip rate / 44 100 per output frame,
		 * and the voice is dropped once it reaches the clip length.
		 */
		double cursor;

		Voice(Clip clip) {
			this.clip = clip;
		}
	}

	/**
	 * Dedicated Java Sound output that mixes the looping ambient track with queued menu effects.
	 */
	private static final class Session extends Thread implements AutoCloseable {
		final ResourceManager resources;
		final ArrayBlockingQueue<String> events = new ArrayBlockingQueue<>(8);
		volatile boolean closed;
		/**
		 * Assigned before the line is opened, so close on another thread can reach it while run is
		 * using it.
		 */
		volatile SourceDataLine line;

		Session(ResourceManager resources) {
			super("Justify chamber audio");
			this.resources = resources;
			setDaemon(true);
		}

		private Clip load(String name) throws Exception {
			byte[] bytes;
			try (var in = resources.open(ChamberMenuMedia.id("sounds/menu/" + name + ".ogg"))) {
				// Reading one byte past the 4 MiB limit separates an oversized file from one
				// exactly at the limit.
				bytes = in.readNBytes(4_194_305);
			}
			if (bytes.length > 4_194_304) throw new IllegalArgumentException("Menu sound exceeds budget");
			ByteBuffer encoded = org.lwjgl.system.MemoryUtil.memAlloc(bytes.length);
			encoded.put(bytes).flip();
			Clip clip;
			try (var stack = org.lwjgl.system.MemoryStack.stackPush()) {
				IntBuffer error = stack.mallocInt(1);
				long stream = org.lwjgl.stb.STBVorbis.stb_vorbis_open_memory(encoded, error, null);
				if (stream == 0) throw new IllegalArgumentException("Invalid menu OGG: " + name);
				try (org.lwjgl.stb.STBVorbisInfo info = org.lwjgl.stb.STBVorbisInfo.malloc()) {
					org.lwjgl.stb.STBVorbis.stb_vorbis_get_info(stream, info);
					int channels = info.channels();
					int rate = info.sample_rate();
					int frames = org.lwjgl.stb.STBVorbis.stb_vorbis_stream_length_in_samples(stream);
					// Accepts only mono or stereo at 8 to 96 kHz and caps the array at 16 million
					// shorts before allocating it. The long cast keeps the product from
					// overflowing int.
					if (channels < 1 || channels > 2 || rate < 8000 || rate > 96000
							|| frames < 1 || (long) frames * channels > 16_000_000L) {
						throw new IllegalArgumentException("Invalid menu sound dimensions");
					}
					short[] samples = new short[frames * channels];
					ShortBuffer buffer = org.lwjgl.system.MemoryUtil.memAllocShort(4096 * channels);
					try {
						for (int offset = 0; offset < samples.length && !closed;) {
							buffer.clear();
							// STB returns frames per channel, at most 4096 per call; multiplying
							// by channels gives the number of shorts to copy.
							int count = org.lwjgl.stb.STBVorbis.stb_vorbis_get_samples_short_interleaved(
									stream, channels, buffer) * channels;
							if (count == 0) break;
							// The copy is trimmed so that the last chunk cannot overrun an array
							// sized from the reported stream length.
							buffer.get(samples, offset, Math.min(count, samples.length - offset));
							offset += count;
						}
						clip = new Clip(samples, channels, rate);
					} finally {
						org.lwjgl.system.MemoryUtil.memFree(buffer);
					}
				} finally {
					org.lwjgl.stb.STBVorbis.stb_vorbis_close(stream);
				}
			} finally {
				org.lwjgl.system.MemoryUtil.memFree(encoded);
			}
			return clip;
		}

		@Override
		public void run() {
			try {
				Map<String, Clip> clips = new HashMap<>();
				// All clips are decoded before the line opens. Any load failure ends the session
				// through the catch below.
				for (String name : new String[] {"ambient", "accept", "back", "focus", "flip"}) {
					if (closed) return;
					clips.put(name, load(name));
				}
				if (closed) return;
				boolean silent = Boolean.getBoolean("justify.chamberAudioSilent");
				AudioFormat format = new AudioFormat(44_100f, 16, 2, true, false);
				SourceDataLine output = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(
						SourceDataLine.class, format));
				line = output;
				// 8 820 bytes is 2 205 stereo 16-bit frames, about 50 ms of buffering.
				output.open(format, 8_820);
				if (closed) {
					output.close();
					return;
				}
				output.start();
				outputReady = true;

				Clip music = clips.get("ambient");
				double musicFrame = 0;
				float gain = 0f;
				List<Voice> voices = new ArrayList<>();
				byte[] pcm = new byte[882 * 4];
				while (!closed) {
					for (String event; (event = events.poll()) != null;) {
						Clip clip = clips.get(event);
						if (clip != null) {
							// At most eight effects overlap; a ninth replaces the oldest.
							if (voices.size() == 8) voices.remove(0);
							voices.add(new Voice(clip));
						}
					}
					float desired = ChamberMusic.previewing() ? 0f : ChamberMenuSettings.volume;
					lastMusicGain = desired;
					for (int frame = 0; frame < 882; frame++) {
						// One-pole smoothing moves the gain 0.4% of the way to the target each
						// frame. About 250 frames (roughly 6 ms) cover 63% of a jump, which
						// softens volume steps.
						gain += (desired - gain) * 0.004f;
						for (int channel = 0; channel < 2; channel++) {
							float value = music.sample(musicFrame, channel) * gain;
							// Finished voices stay in the list until the block ends, so this check
							// stops them reading past their end.
							for (Voice voice : voices) if (voice.cursor < voice.clip.frames())
								value += voice.clip.sample(voice.cursor, channel)
										* ChamberMenuSettings.effectsVolume;
							// Clamps to the 16-bit range; a mixed value of 1.2 would otherwise
							// wrap to a negative sample.
							int sample = Math.max(-32768, Math.min(32767, Math.round(value * 32767f)));
							int at = frame * 4 + channel * 2;
							pcm[at] = (byte) sample;
							pcm[at + 1] = (byte) (sample >> 8);
						}
						// The music cursor steps by its own rate over 44 100 and wraps at the clip
						// length. A 48 kHz loop therefore advances about 1.088 source frames per
						// output frame.
						musicFrame = (musicFrame + music.rate / 44_100.0) % music.frames();
						for (Voice voice : voices) voice.cursor += voice.clip.rate / 44_100.0;
					}
					voices.removeIf(v -> v.cursor >= v.clip.frames());
					mixedFrames += 882;
					if (silent) java.util.Arrays.fill(pcm, (byte) 0);
					if (!closed) line.write(pcm, 0, pcm.length); // blocks until the line has room, pacing the mixer
				}
			} catch (Exception e) {
				if (!closed) JustifyLasers.LOGGER.warn("Independent chamber audio unavailable", e);
			} finally {
				// Runs on every exit so a failed session releases its line. Because line is set to
				// null, a second close skips the line.
				close();
			}
		}

		@Override
		public void close() {
			closed = true;
			events.clear();
			LockSupport.unpark(this);
			SourceDataLine output = line;
			if (output != null) {
				output.stop();
				output.flush();
				output.close();
				line = null;
			}
		}
	}
}
