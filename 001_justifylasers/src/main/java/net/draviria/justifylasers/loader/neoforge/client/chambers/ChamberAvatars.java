/*
 * Draws round user avatars in the chamber UI without waiting on the network. request keys a
 * 32-entry least-recently-used cache by server origin plus avatar path. When an entry has no
 * running task and its retry time has passed, request starts a fetch on one of two daemon threads.
 * The fetch decodes a 256×256 image and fades its corners to a disc. It then hands the image to
 * the client thread through Minecraft.execute, which registers it as a texture only if the cache
 * still maps the key to the same entry. draw paints a filled circle, then the texture once it is
 * ready, or else the name's first letter.
 */
package net.draviria.justifylasers.loader.neoforge.client.chambers;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.draviria.justifylasers.loader.neoforge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.neoforge.client.screen.ChamberScreen;
import net.draviria.justifylasers.loader.neoforge.mixin.client.GuiBlitAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/** Non-blocking avatars drawn as circles in the chamber UI. */
public final class ChamberAvatars {
	private static final int LIMIT = 32;
	/**
	 * Access-ordered, so iteration starts at the least recently requested key, which eviction
	 * removes first.
	 */
	private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(32, .75f, true);
	private static final ExecutorService FETCH = Executors.newFixedThreadPool(2, r -> {
		Thread t = new Thread(r, "Justify avatar");
		t.setDaemon(true);
		return t;
	});
	private static long sequence;

	private static final class Entry {
		/**
		 * The counter gives each entry its own texture id, so a replaced entry never reuses a live
		 * id.
		 */
		final Identifier texture = ChamberMenuMedia.id("avatar/" + sequence++);
		Future<?> task;
		boolean ready;
		long retryAt;
	}

	private static Entry request(String address, ChamberCatalog.User user) {
		String path = ChamberCatalog.avatarPath(user);
		// An empty path, or an address whose origin cannot be parsed, yields null, and draw falls
		// back to the initial.
		if (path.isEmpty()) return null;
		final String origin;
		try {
			origin = ChamberCatalog.origin(address).toString();
		} catch (Exception ignored) {
			return null;
		}
		String key = origin + path;
		Entry entry = CACHE.get(key);
		if (entry == null) {
			while (CACHE.size() >= LIMIT) {
				Iterator<Map.Entry<String, Entry>> iterator = CACHE.entrySet().iterator();
				Entry oldest = iterator.next().getValue();
				iterator.remove();
				// Eviction cancels any pending fetch and frees a registered texture. A late
				// callback from the cancelled fetch sees a different cache entry and discards its
				// image.
				if (oldest.task != null) oldest.task.cancel(true);
				if (oldest.ready) Minecraft.getInstance().getTextureManager().release(oldest.texture);
			}
			entry = new Entry();
			CACHE.put(key, entry);
		}
		// retryAt starts at 0, so a new entry fetches at once. Later fetches wait one hour after
		// success or one minute after failure.
		if (entry.task == null && System.currentTimeMillis() >= entry.retryAt) {
			Entry expected = entry;
			entry.task = FETCH.submit(() -> {
				NativeImage pixels = null;
				try {
					pixels = NativeImage.read(new ByteArrayInputStream(
							new ChamberCatalog(origin, "").avatar(user)));
					if (pixels.getWidth() != 256 || pixels.getHeight() != 256) {
						throw new IOException("Avatar size changed");
					}
					for (int y = 0; y < 256; y++) for (int x = 0; x < 256; x++) {
						// Alpha is scaled by how far the pixel lies inside a 128-pixel radius
						// around the centre (127.5, 127.5), clamped to 0..1. Pixel (0, 0) lies
						// 180.3 away and becomes transparent. Pixel (127, 0) lies 127.501 away and
						// keeps about half its alpha.
						double coverage = Math.clamp(128 - Math.hypot(x - 127.5, y - 127.5), 0, 1);
						int color = pixels.getPixel(x, y);
						pixels.setPixel(x, y, (color & 0xFFFFFF)
								| ((int) ((color >>> 24) * coverage) << 24));
					}
					NativeImage image = pixels;
					Minecraft.getInstance().execute(() -> {
						// The identity check drops results for entries that were evicted or
						// replaced while the fetch ran.
						if (CACHE.get(key) != expected) {
							image.close();
							return;
						}
						TextureManager manager = Minecraft.getInstance().getTextureManager();
						if (expected.ready) manager.release(expected.texture);
						DynamicTexture texture = new DynamicTexture(expected.texture::toString, image);
						manager.register(expected.texture, texture);
						expected.ready = true;
						expected.task = null;
						expected.retryAt = System.currentTimeMillis() + 3_600_000L;
					});
					// Ownership has passed to the client-thread callback, so clearing the variable
					// keeps the finally block from closing the image.
					pixels = null;
				} catch (Exception failure) {
					Minecraft.getInstance().execute(() -> {
						if (CACHE.get(key) != expected) return;
						if (expected.ready) Minecraft.getInstance().getTextureManager().release(expected.texture);
						expected.ready = false;
						expected.task = null;
						expected.retryAt = System.currentTimeMillis() + 60_000L;
					});
				} finally {
					if (pixels != null) pixels.close();
				}
			});
		}
		return entry;
	}

	public static void draw(GuiGraphicsExtractor graphics, String address, ChamberCatalog.User user,
			String name, int x, int y, int size) {
		Entry entry = request(address, user);
		float radius = size / 2f;
		for (int row = 0; row < size; row++) {
			// Half-width of each one-pixel row of the disc. For size 16, row 0 gives sqrt(64 −
			// 56.25) = 2.78, truncated to 2, so the top row spans 4 pixels.
			int half = (int) Math.sqrt(Math.max(0, radius * radius
					- Math.pow(row + .5 - radius, 2)));
			graphics.fill(x + size / 2 - half, y + row, x + size / 2 + half, y + row + 1, 0xFF3B6675);
		}
		if (entry != null && entry.ready) {
			AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(entry.texture);
			GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
			((GuiBlitAccess) graphics).justifyBlit(RenderPipelines.GUI_TEXTURED, texture.getTextureView(), sampler,
					x + 1, y + 1, x + size - 1, y + size - 1, 0, 1, 0, 1, 0xFFFFFFFF);
			return;
		}
		String label = Objects.requireNonNullElse(name, "").strip();
		// Uses the first code point of the trimmed name, uppercased, and "?" when the name is null
		// or blank.
		String initial = label.isEmpty() ? "?"
				: label.substring(0, label.offsetByCodePoints(0, 1)).toUpperCase(java.util.Locale.ROOT);
		int font = Math.max(12, size / 2);
		float width = ChamberScreen.textWidth(initial, font);
		ChamberScreen.label(graphics, initial,
				x + (size - width) / 2f, y + (size - font * .71875f) / 2f, font, 0xFFE0F3F7, size);
	}

	private ChamberAvatars() {}
}
