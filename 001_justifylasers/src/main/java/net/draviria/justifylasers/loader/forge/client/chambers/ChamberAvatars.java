/*
 * Draws round user avatars in the chamber menu, fetching the images in the background and caching
 * them as textures. draw calls request, which finds or creates a cache entry keyed by resolved
 * origin plus avatar path and, when one is due, submits a fetch to a two-thread pool. The worker
 * masks the 256×256 image to a circle and hands it to the client thread, which registers the
 * texture only if that same entry is still cached. Until a texture is ready, draw shows the name's
 * initial on a coloured disc.
 */
package net.draviria.justifylasers.loader.forge.client.chambers;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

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

import net.draviria.justifylasers.loader.forge.chambers.ChamberCatalog;
import net.draviria.justifylasers.loader.forge.client.screen.ChamberScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public final class ChamberAvatars {
    private static final int LIMIT = 32;
    /**
     * Access-ordered, so iteration starts at the least recently requested avatar and eviction
     * removes that one first.
     */
    private static final LinkedHashMap<String, Entry> CACHE =
            new LinkedHashMap<>(LIMIT, .75F, true);
    /**
     * Daemon threads, so pending downloads do not keep the JVM alive.
     */
    private static final ExecutorService FETCH = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Justify avatar");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Gives each entry its own texture location, so an entry recreated for an evicted key never
     * shares a texture with the old one.
     */
    private static long sequence;

    private static final class Entry {
        final ResourceLocation texture = ChamberMenuMedia.id("avatar/" + sequence++);
        Future<?> task;
        boolean ready;
        /**
         * Earliest time a new fetch may start: one hour after a success, to refresh the image, or
         * one minute after a failure.
         */
        long retryAt;
    }

    private static Entry request(String origin, ChamberCatalog.User user) {
        String path = ChamberCatalog.avatarPath(user);
        // Returns null, and draw falls back to the initial, when the user has no avatar path or
        // the origin cannot be resolved.
        if (path.isEmpty()) return null;
        String resolved;
        try {
            resolved = ChamberCatalog.origin(origin).toString();
        } catch (Exception ignored) {
            return null;
        }
        String key = resolved + path;
        Entry entry = CACHE.get(key);
        if (entry == null) {
            // Evicts until there is room; a cancelled fetch that still finishes is rejected by the
            // identity check on the client thread.
            while (CACHE.size() >= LIMIT) {
                Iterator<Map.Entry<String, Entry>> oldest = CACHE.entrySet().iterator();
                Entry expired = oldest.next().getValue();
                oldest.remove();
                if (expired.task != null) expired.task.cancel(true);
                if (expired.ready) {
                    // Only a registered texture is released, because an entry that is not ready
                    // has nothing to free.
                    Minecraft.getInstance().getTextureManager().release(expired.texture);
                }
            }
            entry = new Entry();
            CACHE.put(key, entry);
        }

        // At most one fetch per entry runs at a time, because task is cleared only on the client
        // thread once a fetch finishes.
        if (entry.task == null && System.currentTimeMillis() >= entry.retryAt) {
            Entry expected = entry;
            entry.task = FETCH.submit(() -> {
                NativeImage source = null;
                try {
                    source = NativeImage.read(new ByteArrayInputStream(
                            new ChamberCatalog(resolved, "").avatar(user)));
                    // Any other size counts as a failure, so the mask loop and the fixed 256 blit
                    // size always match.
                    if (source.getWidth() != 256 || source.getHeight() != 256) {
                        throw new IOException("Avatar size changed");
                    }
                    // Cut the square image into an anti-aliased circle
                    for (int y = 0; y < 256; y++) {
                        for (int x = 0; x < 256; x++) {
                            // Alpha falls off over one pixel at the edge: a pixel whose centre
                            // lies 127.6 from the middle keeps 40% of its alpha, and any pixel
                            // beyond 128 becomes transparent.
                            double inside = Math.max(0, Math.min(1,
                                    128 - Math.hypot(x - 127.5, y - 127.5)));
                            int sampled = source.getPixelRGBA(x, y);
                            source.setPixelRGBA(x, y, (sampled & 0xffffff)
                                    | ((int) ((sampled >>> 24) * inside) << 24));
                        }
                    }
                    NativeImage image = source;
                    // Registration happens on the client thread, and ownership of the image passes
                    // to that task, so source is nulled below to keep finally from closing it.
                    Minecraft.getInstance().execute(() -> {
                        // The identity check rejects results for entries evicted or replaced
                        // during the fetch; the image is freed instead.
                        if (CACHE.get(key) != expected) {
                            image.close();
                            return;
                        }
                        TextureManager textures = Minecraft.getInstance().getTextureManager();
                        // A refresh replaces the earlier texture at the same location.
                        if (expected.ready) textures.release(expected.texture);
                        DynamicTexture texture = new DynamicTexture(image);
                        texture.setFilter(true, false);
                        textures.register(expected.texture, texture);
                        expected.ready = true;
                        expected.task = null;
                        expected.retryAt = System.currentTimeMillis() + 3_600_000L;
                    });
                    source = null;
                } catch (Exception ignored) {
                    // Any failure schedules a retry one minute later and hides a previously shown
                    // texture, unless the entry was evicted in the meantime.
                    Minecraft.getInstance().execute(() -> {
                        if (CACHE.get(key) != expected) return;
                        if (expected.ready) {
                            Minecraft.getInstance().getTextureManager()
                                    .release(expected.texture);
                        }
                        expected.ready = false;
                        expected.task = null;
                        expected.retryAt = System.currentTimeMillis() + 60_000L;
                    });
                } finally {
                    if (source != null) source.close();
                }
            });
        }
        return entry;
    }

    public static void draw(GuiGraphics graphics, String origin, ChamberCatalog.User user,
            String name, int x, int y, int diameter) {
        Entry entry = request(origin, user);
        float radius = diameter / 2F;
        // Fills the background disc one pixel row at a time: with diameter 10, row 0 has dy -4.5
        // and a half-width of 2, so it spans x+3 to x+7.
        for (int row = 0; row < diameter; row++) {
            double dy = row + .5 - radius;
            int half = (int) Math.sqrt(Math.max(0, radius * radius - dy * dy));
            graphics.fill(x + diameter / 2 - half, y + row,
                    x + diameter / 2 + half, y + row + 1, 0xFF3B6675);
        }
        if (entry == null || !entry.ready) {
            // Takes the first code point, uppercased, so a surrogate pair is never split; a null
            // or blank name shows "?".
            String initial = Objects.requireNonNullElse(name, "").strip();
            if (initial.isEmpty()) initial = "?";
            else initial = initial.substring(0, initial.offsetByCodePoints(0, 1))
                    .toUpperCase(Locale.ROOT);
            int textSize = Math.max(12, diameter / 2);
            float width = ChamberScreen.textWidth(initial, textSize);
            ChamberScreen.label(graphics, initial, x + (diameter - width) / 2F,
                    y + (diameter - textSize * .71875F) / 2F,
                    textSize, 0xFFE0F3F7, diameter);
            return;
        }
        // Flushes buffered GUI drawing before setting the blend state the soft-edged avatar
        // texture needs.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1, 1, 1, 1);
        // Inset by one pixel on each side, so the disc drawn above shows as a thin rim around the
        // avatar.
        graphics.blit(entry.texture, x + 1, y + 1, diameter - 2, diameter - 2,
                0, 0, 256, 256, 256, 256);
    }

    private ChamberAvatars() {
    }
}
