/*
 * Runs the chamber menu's background: a movie decoded on a daemon thread, plus the switch between
 * the game's sounds and the menu's own audio. background is called for each drawn frame. It calls
 * tick, which starts or stops the movie, the audio and sound pausing as the screen opens or
 * closes. It then uploads the newest decoded frame and draws it, or the poster until one is ready,
 * scaled to cover the screen. The Movie thread and the render thread share one AtomicReference
 * slot, so only the latest undrawn frame is kept.
 */
package net.draviria.justifylasers.client.chambers;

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

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.client.screen.ChamberScreen;
import net.draviria.justifylasers.mixin.client.GuiBlitAccess;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundSource;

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
		if (name.equals("focus")) {
			long now = System.nanoTime();
			// Hover sounds less than 65 ms apart are dropped so sweeping across items doesn't
			// stack them.
			if (now - hoverTime < 65_000_000L)
				return;
			hoverTime = now;
		}
		ChamberAudio.play(name);
	}

	public static void tick(Minecraft minecraft) {
		// Leaving the chamber screen tears everything down; clearing entered lets the next visit
		// pause game sounds again.
		boolean active = minecraft.gui.screen() instanceof ChamberScreen;
		if (!active) {
			stop(minecraft);
			return;
		}
		if (!entered) {
			entered = true;
			// Pauses game sounds with an empty exception list, once per visit; stop resumes them.
			minecraft.getSoundManager().pauseAllExcept(new SoundSource[0]);
			ChamberAudio.start(minecraft.getResourceManager());
		}
		if (ChamberMenuSettings.motion && movie == null) {
			movie = new Movie(minecraft.getResourceManager());
			movie.start();
		}
		if (!ChamberMenuSettings.motion && movie != null) {
			movie.close();
			movie = null;
		}
		// Once a second, stops any game music that has started since.
		if (System.nanoTime() > nextMusic) {
			nextMusic = System.nanoTime() + 1_000_000_000L;
			minecraft.getMusicManager().stopPlaying();
		}
	}

	public static void volumeChanged() {
		// The audio session reads the volume again for each mixed block.
	}

	/**
	 * Each step checks its own state, so repeated calls release only what is still held, and
	 * sounds resume only if this visit paused them.
	 */
	public static void stop(Minecraft minecraft) {
		if (movie != null) {
			movie.close();
			movie = null;
		}
		if (texture != null) {
			minecraft.getTextureManager().release(MOVIE);
			texture = null;
		}
		ChamberAudio.stop();
		if (entered) {
			entered = false;
			minecraft.getSoundManager().resume();
		}
	}

	public static void background(GuiGraphicsExtractor graphics, int width, int height) {
		var minecraft = Minecraft.getInstance();
		tick(minecraft);
		// getAndSet takes ownership, so each frame is uploaded once and freed here.
		Frame frame = movie == null ? null : movie.next.getAndSet(null);
		if (frame != null) {
			try {
				if (texture == null) {
					texture = new Texture();
					minecraft.getTextureManager().register(MOVIE, texture);
				}
				texture.upload(frame);
				uploadedFrames++;
			} finally {
				frame.close();
			}
		}
		// The poster stands in until the first movie frame is uploaded.
		Identifier source = texture != null && texture.ready ? MOVIE : POSTER;
		AbstractTexture image = minecraft.getTextureManager().getTexture(source);
		GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		// Scales the 1280 by 720 picture to cover the area, centred and cropped; a 1000 by 1000
		// area gives scale 1.389, a 1778 by 1000 picture and x = -389.
		double scale = Math.max(width / 1280.0, height / 720.0);
		int w = (int) Math.ceil(1280 * scale);
		int h = (int) Math.ceil(720 * scale);
		int x = (width - w) / 2;
		int y = (height - h) / 2;
		((GuiBlitAccess) graphics).justifyBlit(RenderPipelines.GUI_TEXTURED, image.getTextureView(), sampler, x, y,
				x + w, y + h, 0f, 1f, 0f, 1f, -1);
	}

	private static final class Texture extends AbstractTexture {
		boolean ready;

		Texture() {
			GpuDevice device = RenderSystem.getDevice();
			texture = device.createTexture(() -> "Justify chamber menu movie", 5, GpuFormat.RGBA8_UNORM, 1280, 720, 1,
					1);
			textureView = device.createTextureView(texture);
			sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		}

		void upload(Frame frame) {
			RenderSystem.getDevice().createCommandEncoder().writeToTexture(getTexture(), frame.pixels(), 0, 0, 0, 0,
					1280, 720);
			ready = true;
		}

		@Override
		public void close() {
			super.close();
			ready = false;
		}
	}

	/**
	 * Wraps pixels allocated by stb_image, which must be freed with stbi_image_free.
	 */
	private record Frame(ByteBuffer pixels) implements AutoCloseable {
		@Override
		public void close() {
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
			// One 2 MiB native buffer is reused for every encoded frame and is freed when the
			// thread ends.
			var encoded = MemoryUtil.memAlloc(2 * 1024 * 1024);
			try {
				// Reopens the movie after its last frame, so it loops until stopped.
				while (!stopped) {
					try (var in = new DataInputStream(new BufferedInputStream(
							resources.open(ChamberMenuMedia.id("media/menu.jcm")), 65536))) {
						// The header holds a magic number, width 1280 and height 720, then a frame
						// count of 1 to 2400 and a frame rate of 1 to 60.
						if (in.readInt() != 0x4A434D31 || in.readInt() != 1280 || in.readInt() != 720)
							throw new IOException("Invalid menu movie header");
						int count = in.readInt();
						float fps = in.readFloat();
						if (count < 1 || count > 2400 || !Float.isFinite(fps) || fps < 1 || fps > 60)
							throw new IOException("Invalid menu movie rate");
						// At 30 fps the interval is 33,333,333 ns.
						long interval = (long) (1_000_000_000.0 / fps);
						long due = System.nanoTime();
						for (int i = 0; i < count && !stopped; i++) {
							int length = in.readInt();
							if (length < 1 || length > encoded.capacity())
								throw new IOException("Invalid menu frame");
							byte[] bytes = in.readNBytes(length);
							if (bytes.length != length)
								throw new EOFException("Menu frame");
							encoded.clear();
							encoded.put(bytes).flip();
							// Parks at most 20 ms at a time, so the thread notices the stopped
							// flag quickly.
							while (!stopped && System.nanoTime() < due)
								LockSupport.parkNanos(Math.min(20_000_000L, due - System.nanoTime()));
							if (stopped)
								break;
							try (MemoryStack stack = MemoryStack.stackPush()) {
								IntBuffer width = stack.mallocInt(1);
								IntBuffer height = stack.mallocInt(1);
								IntBuffer components = stack.mallocInt(1);
								if (!STBImage.stbi_info_from_memory(encoded, width, height, components)
										|| width.get(0) != 1280 || height.get(0) != 720)
									throw new IOException("Invalid menu frame dimensions");
								// Decodes to four components to match the RGBA texture.
								ByteBuffer pixels = STBImage.stbi_load_from_memory(encoded, width, height, components,
										4);
								if (pixels == null)
									throw new IOException("Menu frame decode failed");
								// An older frame that was never drawn is replaced and freed, so
								// the render thread always gets the newest.
								Frame previous = next.getAndSet(new Frame(pixels));
								if (previous != null)
									previous.close();
							}
							due += interval;
							// Drop the backlog instead of racing to catch up after a long stall
							if (due < System.nanoTime() - interval * 3)
								due = System.nanoTime();
						}
					}
				}
			} catch (Exception e) {
				if (!stopped)
					JustifyLasers.LOGGER.warn("Menu video unavailable; using its still frame", e);
			} finally {
				MemoryUtil.memFree(encoded);
				Frame remaining = next.getAndSet(null);
				if (remaining != null)
					remaining.close();
			}
		}

		/**
		 * Whichever getAndSet takes a frame frees it, so close, the thread's finally block and
		 * background never free the same frame twice.
		 */
		@Override
		public void close() {
			stopped = true;
			LockSupport.unpark(this);
			Frame remaining = next.getAndSet(null);
			if (remaining != null)
				remaining.close();
		}
	}

	private ChamberMenuMedia() {}
}
