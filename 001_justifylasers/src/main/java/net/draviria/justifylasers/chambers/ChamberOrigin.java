package net.draviria.justifylasers.chambers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Where an installed chamber came from: the catalog address, the chamber id and revision, the
 * archive hash, and the id of the current play attempt (run).
 */
public record ChamberOrigin(String address, UUID chamber, int revision, String sha256, UUID run) {
    public ChamberOrigin {
        if (address == null || address.length() > 1024 || chamber == null || revision < 1 || sha256 == null || !sha256.matches("[a-f0-9]{64}") || run == null)
            throw new IllegalArgumentException("Invalid chamber origin");
    }

    /** Null when the file is absent; a file that is present but malformed throws. */
    public static ChamberOrigin read(Path file) throws IOException {
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return null;
        try {
            ChamberOrigin origin = ChamberManifest.JSON.fromJson(new String(ChamberArchive.readSmall(file, 4096), StandardCharsets.UTF_8), ChamberOrigin.class);
            if (origin == null) throw new IllegalArgumentException("Empty chamber origin");
            return origin;
        } catch (RuntimeException e) {
            throw new IOException("Invalid chamber origin", e);
        }
    }

    public void write(Path file) throws IOException { ChamberManifest.atomicWrite(file, ChamberManifest.JSON.toJson(this).getBytes(StandardCharsets.UTF_8)); }

    public boolean matches(ChamberManifest manifest) { return chamber.equals(manifest.id()) && revision == manifest.revision(); }

    /** The same source with a fresh attempt id, for a new run copy. */
    public ChamberOrigin nextRun() { return new ChamberOrigin(address, chamber, revision, sha256, UUID.randomUUID()); }
}
