/*
 * Draws round user avatars in the chamber menus, fetching each image in the background and caching
 * it as a texture. draw asks request for a cache entry keyed by server origin plus avatar path.
 * request starts a download on a two-thread pool when none is pending and the retry time has
 * passed. The download rounds the image and hands it to the game thread, which registers it only
 * if that entry is still cached. Until a texture is ready, draw shows a filled circle with the
 * name's first letter.
 */
package net.draviria.justifylasers.client.chambers;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.draviria.justifylasers.chambers.ChamberCatalog;
import net.draviria.justifylasers.client.screen.ChamberScreen;
import net.draviria.justifylasers.mixin.client.GuiBlitAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

public final class ChamberAvatars {
	private static final int LIMIT = 32;
	/**
	 * Access-ordered, so iteration starts at the least recently used entry.
	 */
	private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(32, .75f, true);
	private static final ExecutorService FETCH = Executors.newFixedThreadPool(2, r -> {
		var t = new Thread(r, "Justify avatar");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Gives every entry its own texture id.
	 */
	private static long sequence;

	private static final class Entry {
		final Identifier texture = ChamberMenuMedia.id("avatar/" + sequence++);
		/**
		 * Non-null while a fetch is pending; retryAt is the earliest time another may start.
		 */
		Future<?> task;
		boolean ready;
		long retryAt;
	}

	private static Entry request(String address, ChamberCatalog.User user) {
		String path = ChamberCatalog.avatarPath(user);
		if (path.isEmpty())
			return null;
		String origin;
		try {
			origin = ChamberCatalog.origin(address).toString();
		} catch (Exception e) {
			return null;
		}
		String key = origin + path;
		var entry = CACHE.get(key);
		if (entry == null) {
			// Evicts least recently used entries, cancelling their fetch and releasing their
			// texture.
			while (CACHE.size() >= LIMIT) {
				Iterator<Map.Entry<String, Entry>> it = CACHE.entrySet().iterator();
				var oldest = it.next().getValue();
				it.remove();
				if (oldest.task != null)
					oldest.task.cancel(true);
				if (oldest.ready)
					Minecraft.getInstance().getTextureManager().release(oldest.texture);
			}
			entry = new Entry();
			CACHE.put(key, entry);
		}
		// A ready avatar is fetched again after an hour, and the old texture stays shown until the
		// new one replaces it.
		if (entry.task == null && System.currentTimeMillis() >= entry.retryAt) {
			var expected = entry;
			entry.task = FETCH.submit(() -> {
				NativeImage pixels = null;
				try {
					pixels = NativeImage.read(new ByteArrayInputStream(new ChamberCatalog(origin, "").avatar(user)));
					if (pixels.getWidth() != 256 || pixels.getHeight() != 256)
						throw new IOException("Avatar size changed");
					// Fade the alpha outside a centered circle to round the avatar
					for (int y = 0; y < 256; y++)
						for (int x = 0; x < 256; x++) {
							// Coverage falls linearly over the last pixel of radius 128 around
							// centre 127.5: a pixel 127.5 away keeps half its alpha, and 128 or
							// more becomes transparent.
							double coverage = Math.max(0, Math.min(1, 128 - Math.hypot(x - 127.5, y - 127.5)));
							int color = pixels.getPixel(x, y);
							pixels.setPixel(x, y, (color & 0x00FFFFFF) | ((int) ((color >>> 24) * coverage) << 24));
						}
					NativeImage image = pixels;
					Minecraft.getInstance().execute(() -> {
						// The entry was evicted or replaced during the download, so the image is
						// discarded instead of registered.
						if (CACHE.get(key) != expected) {
							image.close();
							return;
						}
						TextureManager manager = Minecraft.getInstance().getTextureManager();
						if (expected.ready)
							manager.release(expected.texture);
						var texture = new DynamicTexture(expected.texture::toString, image);
						manager.register(expected.texture, texture);
						expected.ready = true;
						expected.task = null;
						expected.retryAt = System.currentTimeMillis() + 3_600_000L;
					});
					// The queued task now owns the image, so finally must not close it.
					pixels = null;
				} catch (Exception e) {
					Minecraft.getInstance().execute(() -> {
						if (CACHE.get(key) != expected)
							return;
						if (expected.ready)
							Minecraft.getInstance().getTextureManager().release(expected.texture);
						expected.ready = false;
						expected.task = null;
						// Failures retry after one minute instead of an hour.
						expected.retryAt = System.currentTimeMillis() + 60_000L;
					});
				} finally {
					if (pixels != null)
						pixels.close();
				}
			});
		}
		return entry;
	}

	public static void draw(GuiGraphicsExtractor graphics, String address, ChamberCatalog.User user, String name,
			int x, int y, int size) {
		var entry = request(address, user);
		float radius = size / 2f;
		for (int row = 0; row < size; row++) {
			// Half-width of a filled circle of radius size/2 at the row's centre; for size 32, row
			// 0 gives sqrt(256 - 240.25) = 3.97, so half is 3.
			int half = (int) Math.sqrt(Math.max(0, radius * radius - Math.pow(row + 0.5 - radius, 2)));
			graphics.fill(x + size / 2 - half, y + row, x + size / 2 + half, y + row + 1, 0xFF3B6675);
		}
		if (entry != null && entry.ready) {
			// The texture is drawn one pixel inside the circle, leaving the fill as a rim.
			AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(entry.texture);
			GpuSampler sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
			((GuiBlitAccess) graphics).justifyBlit(RenderPipelines.GUI_TEXTURED, texture.getTextureView(), sampler,
					x + 1, y + 1, x + size - 1, y + size - 1, 0f, 1f, 0f, 1f, -1);
		} else {
			String label = Objects.requireNonNullElse(name, "").strip();
			// Takes the first code point rather than the first char, so a surrogate pair stays
			// whole; blank or null names show ?.
			String initial = label.isEmpty() ? "?" : label.substring(0, label.offsetByCodePoints(0, 1))
					.toUpperCase(Locale.ROOT);
			int font = Math.max(12, size / 2);
			float width = ChamberScreen.textWidth(initial, font);
			ChamberScreen.label(graphics, initial, x + (size - width) / 2f,
					y + (size - font * .71875f) / 2f, font, 0xFFE0F3F7, size);
		}
	}

	private ChamberAvatars() {}
}
