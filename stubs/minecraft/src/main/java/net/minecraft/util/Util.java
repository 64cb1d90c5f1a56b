// Stand-in for Minecraft's net.minecraft.util.Util: only the members the program calls.
package net.minecraft.util;

import java.net.URI;

/** Clock and platform helpers. */
public final class Util {
    private Util() {
    }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        return OS.UNKNOWN;
    }

    /** The desktop the client runs on; the stand-in runs on none, so it opens no links. */
    public enum OS {
        UNKNOWN;

        public void openUri(URI uri) {
        }
    }
}
