/*
 * Plays menu sound on its own Java Sound line rather than through the game's audio engine. Static
 * calls manage at most one Session thread: start spawns it, play queues clip ids to it and stop
 * closes it. The thread decodes five bundled OGG clips with STB Vorbis and opens a 44.1 kHz 16-bit
 * stereo line. It then loops, mixing 20 ms blocks of looping ambient music with one-shot effect
 * voices. The public volatile fields let other threads watch mixing progress, the target music
 * gain and whether output has started.
 */
package net.draviria.justifylasers.loader.forge.client.chambers;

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

import net.draviria.justifylasers.loader.forge.JustifyLasers;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class ChamberAudio {
    private static Session session;
    /**
     * Counts output frames mixed so far, rising by 882 per block even when diagnostic silence
     * zeroes the data.
     */
    public static volatile long mixedFrames;
    public static volatile float lastMusicGain;
    public static volatile boolean outputReady;

    /**
     * Repeated calls while a session exists do nothing; after stop, a fresh session reloads every
     * clip.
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
        // Reset even when no session existed, so observers see zero gain and no ready output after
        // stop.
        lastMusicGain = 0F;
        outputReady = false;
    }

    public static synchronized boolean active() {
        // A session that ended on its own after a load or line failure stays referenced, but it
        // reports inactive through closed.
        return session != null && !session.closed;
    }

    public static synchronized void play(String id) {
        // offer drops the id when eight events are already waiting, instead of blocking the
        // caller.
        if (session != null) session.events.offer(id);
    }

    private static final class Session extends Thread implements AutoCloseable {
        final ResourceManager resources;
        final ArrayBlockingQueue<String> events = new ArrayBlockingQueue<>(8);
        volatile boolean closed;
        volatile SourceDataLine line;

        Session(ResourceManager resources) {
            super("Justify chamber audio");
            this.resources = resources;
            setDaemon(true);
        }

        private Clip load(String name) throws Exception {
            byte[] source;
            try (InputStream in = resources.open(
                    ChamberMenuMedia.id("sounds/menu/" + name + ".ogg"))) {
                // Reads one byte past the 4 MiB limit, so an oversized file is rejected instead of
                // being silently truncated.
                source = in.readNBytes(4_194_305);
            }
            if (source.length > 4_194_304) throw new IllegalArgumentException("Menu sound exceeds budget");

            ByteBuffer encoded = MemoryUtil.memAlloc(source.length);
            encoded.put(source).flip();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer error = stack.mallocInt(1);
                long handle = STBVorbis.stb_vorbis_open_memory(encoded, error, null);
                if (handle == MemoryUtil.NULL) {
                    throw new IllegalArgumentException("Invalid menu OGG: " + name);
                }
                try (STBVorbisInfo info = STBVorbisInfo.malloc()) {
                    STBVorbis.stb_vorbis_get_info(handle, info);
                    int channels = info.channels();
                    int rate = info.sample_rate();
                    int frames = STBVorbis.stb_vorbis_stream_length_in_samples(handle);
                    // Accepts only mono or stereo clips between 8 and 96 kHz with at most 16
                    // million samples, which bounds the short[] allocation to about 32 MB.
                    if (channels < 1 || channels > 2 || rate < 8_000 || rate > 96_000
                            || frames < 1 || (long) frames * channels > 16_000_000L) {
                        throw new IllegalArgumentException("Invalid menu sound dimensions");
                    }
                    short[] pcm = new short[frames * channels];
                    ShortBuffer chunk = MemoryUtil.memAllocShort(4096 * channels);
                    try {
                        // Decodes in chunks of 4096 frames; close() stops decoding early, and the
                        // unfilled tail of pcm stays zero (silent).
                        for (int offset = 0; offset < pcm.length && !closed;) {
                            chunk.clear();
                            int length = STBVorbis.stb_vorbis_get_samples_short_interleaved(
                                    handle, channels, chunk) * channels;
                            if (length == 0) break;
                            // Copies only what still fits in pcm, in case the decoder yields more
                            // samples than the reported length.
                            chunk.get(pcm, offset, Math.min(length, pcm.length - offset));
                            offset += length;
                        }
                        return new Clip(pcm, channels, rate);
                    } finally {
                        MemoryUtil.memFree(chunk);
                    }
                } finally {
                    STBVorbis.stb_vorbis_close(handle);
                }
            } finally {
                MemoryUtil.memFree(encoded);
            }
        }

        @Override
        public void run() {
            try {
                HashMap<String, Clip> clips = new HashMap<>();
                // If any clip fails to load, the whole session ends through the catch below.
                for (String name : new String[] {"ambient", "accept", "back", "focus", "flip"}) {
                    // Checked between clips, so a stop() during loading ends the thread without
                    // opening a line.
                    if (closed) return;
                    clips.put(name, load(name));
                }

                if (closed) return;
                boolean diagnosticSilence = Boolean.getBoolean("justify.chamberAudioSilent");
                // Output is fixed at 44.1 kHz, 16-bit, signed, little-endian stereo; clips at
                // other rates are resampled by the cursor step below.
                AudioFormat format = new AudioFormat(44_100F, 16, 2, true, false);
                SourceDataLine output = (SourceDataLine) AudioSystem.getLine(
                        new DataLine.Info(SourceDataLine.class, format));
                // Published before open, so a close() from another thread can reach a line that is
                // still opening.
                line = output;
                // 8,820 bytes is 2,205 frames at 4 bytes per frame, about 50 ms of buffering.
                output.open(format, 8_820);
                // Rechecked after open because close() can run while open is in progress.
                if (closed) {
                    output.close();
                    return;
                }
                output.start();
                outputReady = true;

                Clip music = clips.get("ambient");
                double musicCursor = 0;
                float musicGain = 0F;
                var active = new ArrayList<Voice>();
                // 882 frames (20 ms at 44.1 kHz) of 16-bit stereo
                byte[] buffer = new byte[882 * 4];
                while (!closed) {
                    // Drains every queued event before mixing; unknown ids are ignored, and a
                    // ninth voice evicts the oldest one.
                    for (String name; (name = events.poll()) != null;) {
                        Clip clip = clips.get(name);
                        if (clip != null) {
                            if (active.size() == 8) active.remove(0);
                            active.add(new Voice(clip));
                        }
                    }

                    // Music fades to zero while ChamberMusic reports a preview; otherwise it
                    // follows the menu volume setting.
                    float targetMusic = ChamberMusic.previewing() ? 0F
                            : ChamberMenuSettings.volume;
                    lastMusicGain = targetMusic;
                    for (int frame = 0; frame < 882; frame++) {
                        // One-pole smoothing per output frame: each step covers 0.4% of the
                        // remaining gap, so 250 frames (about 5.7 ms) is one time constant and
                        // reaching 99% takes roughly 26 ms.
                        musicGain += (targetMusic - musicGain) * 0.004F;
                        for (int channel = 0; channel < 2; channel++) {
                            float mixed = music.sample(musicCursor, channel) * musicGain;
                            for (Voice voice : active) {
                                if (voice.cursor < voice.clip.frames()) {
                                    mixed += voice.clip.sample(voice.cursor, channel)
                                            * ChamberMenuSettings.effectsVolume;
                                }
                            }
                            // Music plus voices can exceed full scale, so the sum is clamped to
                            // the 16-bit range instead of wrapping.
                            int sample = Math.max(-32_768, Math.min(32_767,
                                    Math.round(mixed * Short.MAX_VALUE)));
                            int index = frame * 4 + channel * 2;
                            // Low byte first, matching the little-endian format.
                            buffer[index] = (byte) sample;
                            buffer[index + 1] = (byte) (sample >> 8);
                        }
                        // Each cursor steps by clip rate over output rate, so 48 kHz music
                        // advances about 1.088 frames per output frame; the % wraps the ambient
                        // clip so it loops.
                        musicCursor = (musicCursor + music.rate / 44_100.0) % music.frames();
                        for (Voice voice : active) voice.cursor += voice.clip.rate / 44_100.0;
                    }
                    // Voices past their last frame are removed only after the whole block is
                    // mixed.
                    active.removeIf(voice -> voice.cursor >= voice.clip.frames());
                    mixedFrames += 882;
                    if (diagnosticSilence) Arrays.fill(buffer, (byte) 0);
                    // write blocks until the line accepts the block, which paces the loop to real
                    // time; close() stopping and flushing the line makes a pending write return.
                    if (!closed) line.write(buffer, 0, buffer.length);
                }
            } catch (Exception error) {
                // Errors raised after the session is closed are not logged; only failures of a
                // live session produce a warning.
                if (!closed) JustifyLasers.LOGGER.warn(
                        "Independent chamber audio unavailable", error);
            } finally {
                // However the loop ends, close() marks the session closed, so active() turns
                // false.
                close();
            }
        }

        @Override
        public void close() {
            // Setting closed first lets the mixing loop and clip decoding exit at their next
            // check.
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

    /**
     * Decoded interleaved 16-bit PCM, together with its source channel count and sample rate.
     */
    private record Clip(short[] samples, int channels, int rate) {
        int frames() {
            return samples.length / channels;
        }

        float sample(double position, int channel) {
            int left = (int) position;
            double fraction = position - left;
            // A mono clip reads channel 0 for both outputs, and next clamps to the last frame so
            // interpolation never indexes past the end.
            int address = left * channels + Math.min(channel, channels - 1);
            int next = Math.min(left + 1, frames() - 1) * channels
                    + Math.min(channel, channels - 1);
            // Linear interpolation between neighbouring frames, scaled to about -1..1; position
            // 10.25 gives 75% of frame 10 plus 25% of frame 11.
            return (float) ((samples[address] * (1 - fraction)
                    + samples[next] * fraction) / 32_768.0);
        }
    }

    /**
     * One playing instance of a clip, with its own fractional frame cursor starting at 0.
     */
    private static final class Voice {
        final Clip clip;
        double cursor;

        Voice(Clip clip) {
            this.clip = clip;
        }
    }

    private ChamberAudio() {
    }
}
