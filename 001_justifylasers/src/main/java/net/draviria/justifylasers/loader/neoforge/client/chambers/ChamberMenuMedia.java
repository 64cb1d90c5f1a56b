/*
 * Runs the chamber menu background: a looping video decoded on a daemon thread, a poster image as
 * fallback, and the hand-off between the game's sounds and ChamberAudio. background is called for
 * each drawn frame and calls tick first. When the chamber screen opens, tick pauses other sounds
 * and starts the audio. It also starts or stops the movie as the motion setting changes and stops
 * vanilla music once a second. Once another screen is shown, it tears everything down through
 * stop. The movie thread paces frames to the file's rate and publishes only the newest decoded
 * frame through an AtomicReference. background takes that frame, uploads it into a 1280×720
 * texture and frees it.
 */
package net.draviria.justifylasers.loader.neoforge.client.chambers;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberScreen;
import net.draviria.justifylasers.loader.neoforge.mixin.client.GuiBlitAccess;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public final class ChamberMenuMedia {
	public static final Identifier MOVIE = id("runtime/menu_movie");
	public static final Identifier POSTER = id("textures/gui/poster.png");
	private static Movie movie;
	private static Texture texture;
	private static boolean entered;
	private static long nextMusic;
	private static long hoverTime;
	public static int uploadedFrames;

	public static Identifier id(String path) {
		return GameVersion.id("justify_test_chambers", path);
	}

	public static void sound(String name) {
		// Hover sounds closer than 65 ms to the previous one are dropped; other names always play.
		if (name.equals("focus")) {
			long now = System.nanoTime();
			if (now - hoverTime < 65_000_000L) return;
			hoverTime = now;
		}
		ChamberAudio.play(name);
	}

	public static void tick(Minecraft client) {
		boolean active = client.gui.screen() instanceof ChamberScreen;
		if (!active) {
			stop(client);
			return;
		}
		// entered makes the sound pause and audio start happen once per visit. stop clears it and
		// resumes the paused sounds.
		if (!entered) {
			entered = true;
			client.getSoundManager().pauseAllExcept();
			ChamberAudio.start(client.getResourceManager());
		}
		if (ChamberMenuSettings.motion && movie == null) {
			movie = new Movie(client.getResourceManager());
			movie.start();
		}
		if (!ChamberMenuSettings.motion && movie != null) {
			movie.close();
			movie = null;
		}
		// Music is stopped at most once a second, which keeps the game's own music manager from
		// restarting a track under the chamber audio.
		if (System.nanoTime() > nextMusic) {
			nextMusic = System.nanoTime() + 1_000_000_000L;
			client.getMusicManager().stopPlaying();
		}
	}

	public static void volumeChanged() { /* Audio reads the current volume each mix period. */ }

	public static void stop(Minecraft client) {
		if (movie != null) {
			movie.close();
			movie = null;
		}
		if (texture != null) {
			// Releasing the id through the texture manager closes the texture, which marks it not
			// ready, so a later visit starts from the poster again.
			client.getTextureManager().release(MOVIE);
			texture = null;
		}
		ChamberAudio.stop();
		if (entered) {
			entered = false;
			client.getSoundManager().resume();
		}
	}

	public static void background(GuiGraphicsExtractor graphics, int width, int height) {
		Minecraft client = Minecraft.getInstance();
		tick(client);
		// getAndSet takes the frame exactly once. A frame the movie thread replaces before it is
		// drawn is freed there and never uploaded.
		Frame frame = movie == null ? null : movie.next.getAndSet(null);
		if (frame != null) {
			try {
				if (texture == null) {
					texture = new Texture();
					client.getTextureManager().register(MOVIE, texture);
				}
				texture.upload(frame);
				uploadedFrames++;
			} finally {
				// Frees the decoded pixels whether or not the upload succeeds.
				frame.close();
			}
		}
		Identifier source = texture != null && texture.ready ? MOVIE : POSTER;
		AbstractTexture image = client.getTextureManager().getTexture(source);
		GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		// Cover scaling fills the screen and crops the overflow. At 1000×720, scale is max(0.781,
		// 1) = 1, so the 1280-wide image sits at x = −140.
		double scale = Math.max(width / 1280.0, height / 720.0);
		int w = (int) Math.ceil(1280 * scale);
		int h = (int) Math.ceil(720 * scale);
		int x = (width - w) / 2;
		int y = (height - h) / 2;
		((GuiBlitAccess) graphics)
				.justifyBlit(RenderPipelines.GUI_TEXTURED, image.getTextureView(), sampler,
				x, y, x + w, y + h, 0, 1, 0, 1, 0xFFFFFFFF);
	}

	private static final class Texture extends AbstractTexture {
		boolean ready;

		Texture() {
			GpuDevice device = RenderSystem.getDevice();
			texture = device.createTexture(() -> "Justify chamber menu movie",
					5,
					GpuFormat.RGBA8_UNORM, 1280, 720, 1, 1);
			textureView = device.createTextureView(texture);
			sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		}

		/**
		 * Each upload overwrites the whole 1280×720 image. ready flips only after the first write,
		 * so the poster shows until then.
		 */
		void upload(Frame frame) {
			RenderSystem.getDevice().createCommandEncoder()
					.writeToTexture(getTexture(), frame.pixels, 0, 0, 0, 0, 1280, 720);
			ready = true;
		}

		@Override
		public void close() {
			super.close();
			ready = false;
		}
	}

	private record Frame(ByteBuffer pixels) implements AutoCloseable {
		@Override
		public void close() {
			// Pixels come from stbi_load_from_memory and must be freed by STB. Every hand-off
			// through getAndSet gives each frame a single owner to close it.
			STBImage.stbi_image_free(pixels);
		}
	}

	private static final class Movie extends Thread implements AutoCloseable {
		final ResourceManager resources;
		final AtomicReference<Frame> next = new AtomicReference<>();
		volatile boolean stopped;

		Movie(ResourceManager resources) {
			super("Justify chamber menu video");
			this.resources = resources;
			setDaemon(true);
		}

		@Override
		public void run() {
			// One reusable 2 MiB native buffer holds a single encoded frame; larger frames are
			// rejected below.
			ByteBuffer encoded = MemoryUtil.memAlloc(2 << 20);
			try {
				// Reopens the resource after the last frame, so the video loops until stopped.
				while (!stopped) try (DataInputStream in = new DataInputStream(new BufferedInputStream(
						resources.open(ChamberMenuMedia.id("media/menu.jcm")), 65536))) {
					if (in.readInt() != 0x4A434D31 || in.readInt() != 1280 || in.readInt() != 720) {
						throw new IOException("Invalid menu movie header");
					}
					int count = in.readInt();
					float fps = in.readFloat();
					// Bounds the frame count to 1..2400 and the rate to 1..60 fps before the rate
					// is used. At 30 fps the interval is 33 333 333 ns.
					if (count < 1 || count > 2400 || !Float.isFinite(fps)
							|| fps < 1 || fps > 60) {
						throw new IOException("Invalid menu movie rate");
					}
					long interval = (long) (1_000_000_000d / fps);
					long due = System.nanoTime();
					for (int i = 0; i < count && !stopped; i++) {
						int length = in.readInt();
						if (length < 1 || length > encoded.capacity()) {
							throw new IOException("Invalid menu frame");
						}
						byte[] bytes = in.readNBytes(length);
						if (bytes.length != length) throw new EOFException("Menu frame");
						encoded.clear();
						encoded.put(bytes).flip();
						while (!stopped && System.nanoTime() < due) {
							// Parks in slices of at most 20 ms, so a stop is noticed quickly even
							// when close's unpark is missed.
							LockSupport.parkNanos(Math.min(20_000_000L, due - System.nanoTime()));
						}
						if (stopped) return;
						try (MemoryStack stack = MemoryStack.stackPush()) {
							IntBuffer width = stack.mallocInt(1);
							IntBuffer height = stack.mallocInt(1);
							IntBuffer comps = stack.mallocInt(1);
							if (!STBImage.stbi_info_from_memory(encoded, width, height, comps) || width.get(0) != 1280
									|| height.get(0) != 720) {
								throw new IOException("Invalid menu frame dimensions");
							}
							ByteBuffer pixels = STBImage.stbi_load_from_memory(
									encoded, width, height, comps, 4);
							if (pixels == null) throw new IOException("Menu frame decode failed");
							Frame previous = next.getAndSet(new Frame(pixels));
							if (previous != null) previous.close();
						}
						due += interval;
						// Deadlines advance by a fixed interval to avoid drift. If decoding falls
						// more than three intervals behind, the clock resets to now instead of
						// rushing through a burst of late frames.
						if (due < System.nanoTime() - interval * 3) due = System.nanoTime();
					}
				}
			} catch (Exception e) {
				// Any error ends the thread; while the movie texture has never been uploaded,
				// background keeps showing the poster.
				if (!stopped) JustifyLasers.LOGGER.warn("Menu video unavailable; using its still frame", e);
			} finally {
				MemoryUtil.memFree(encoded);
				Frame remaining = next.getAndSet(null);
				if (remaining != null) remaining.close();
			}
		}

		@Override
		public void close() {
			stopped = true;
			LockSupport.unpark(this);
			// Frees a frame that was published but never drawn, so that closing leaves no pending
			// native pixels behind.
			Frame remaining = next.getAndSet(null);
			if (remaining != null) remaining.close();
		}
	}

	private ChamberMenuMedia() {}
}
