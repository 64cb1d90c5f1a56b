package net.draviria.justifylasers.physics;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import com.google.gson.JsonParser;

import net.draviria.justifylasers.platform.Platform;

/**
 * The optional CUDA natives package that PhysxRuntime picks up from the config's justify-physics
 * folder. Its size and SHA-256 are pinned in the bundled natives manifest, as PhysxRuntime checks
 * them. No download address is built in: it is the "gpuPackageUrl" entry of
 * justify-physics/settings.json, and without it (or without a pin, or on a platform with no CUDA
 * build) no package is available.
 */
public final class PhysxGpuPackage {
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** The package file's name, where to fetch it, and its pinned SHA-256 (lowercase hex) and size. */
    public record Package(String fileName, URI address, String hash, long bytes) {}

    /** The package for this machine, or null when none is available. */
    public static Package current() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // CUDA builds exist for Windows and Linux on x64 only.
        if (!arch.equals("amd64") && !arch.equals("x86_64")) return null;
        String key = os.contains("windows") ? "windows" : os.contains("linux") ? "linux" : null;
        if (key == null) return null;
        try (InputStream input = PhysxGpuPackage.class.getResourceAsStream("/META-INF/justify-physics/natives.properties")) {
            if (input == null) return null;
            Properties manifest = new Properties();
            manifest.load(input);
            String pin = manifest.getProperty(key + ".gpu.archive");
            URI address = address();
            if (pin == null || !pin.matches("[0-9a-f]{64}:[0-9]{1,18}") || address == null) return null;
            return new Package("physx-jni-natives-" + key + "-cuda-" + PhysxRuntime.VERSION + ".jar", address,
                    pin.substring(0, 64), Long.parseLong(pin.substring(65)));
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** The configured http(s) address, or null when the setting is absent or not such an address. */
    private static URI address() throws IOException {
        Path settings = Platform.configDirectory().resolve("justify-physics/settings.json");
        if (!Files.isRegularFile(settings)) return null;
        var json = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
        if (!json.has("gpuPackageUrl")) return null;
        URI address = URI.create(json.get("gpuPackageUrl").getAsString());
        return "https".equals(address.getScheme()) || "http".equals(address.getScheme()) ? address : null;
    }

    /** Whether the package file is in place with its pinned size and hash. */
    public static boolean installed(Path configDirectory, Package pkg) {
        if (pkg == null) return false;
        try {
            return PhysxNativeFiles.matches(configDirectory.resolve("justify-physics").resolve(pkg.fileName()), pkg.hash(), pkg.bytes());
        } catch (IOException unreadable) {
            return false;
        }
    }

    /**
     * Fetches the package into place, reporting the bytes received so far. The file is only
     * replaced once the whole download matches its pin; cancelling fails the transfer.
     */
    public static void download(Path configDirectory, Package pkg, LongConsumer progress, BooleanSupplier cancelled)
            throws IOException, InterruptedException {
        HttpResponse<InputStream> response = HTTP.send(HttpRequest.newBuilder(pkg.address())
                .timeout(Duration.ofMinutes(10)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            response.body().close();
            throw new IOException("GPU package download failed with HTTP " + response.statusCode());
        }
        try (InputStream body = response.body()) {
            PhysxNativeFiles.install(PhysxNativeFiles.directory(configDirectory, "justify-physics"), pkg.fileName(),
                    new Counted(body, pkg.bytes(), progress, cancelled), pkg.hash(), pkg.bytes());
        }
    }

    /** Counts what passes through, stops on cancel, and refuses more than the pinned size. */
    private static final class Counted extends FilterInputStream {
        private final long limit;
        private final LongConsumer progress;
        private final BooleanSupplier cancelled;
        private long count;

        Counted(InputStream input, long limit, LongConsumer progress, BooleanSupplier cancelled) {
            super(input);
            this.limit = limit;
            this.progress = progress;
            this.cancelled = cancelled;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (cancelled.getAsBoolean()) throw new IOException("GPU package download cancelled");
            int read = super.read(buffer, offset, length);
            if (read > 0) {
                count += read;
                if (count > limit) throw new IOException("GPU package is larger than its pin");
                progress.accept(count);
            }
            return read;
        }
    }

    private PhysxGpuPackage() {
    }
}
