/*
 * Manages chamber files on disk: .jtc archives in a library folder under the game directory, and
 * chamber worlds in the saves directory. list scans both locations into entries. importArchive
 * copies, unpacks and checks an archive before filing it in the library. newRun unpacks an archive
 * into a new draft or play world, and export packs a world and passes the result through
 * importArchive. rememberSource records where a fetched archive came from. Long steps report
 * progress through ChamberProgress ranges, and finally blocks delete the staging paths whether a
 * step succeeds or fails.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.draviria.justifylasers.loader.neoforge.JustifyLasers;

public final class ChamberLibrary {
    /**
     * A world that has this marker file is listed as RUN, and its "complete" field is what
     * ChamberCollection reads.
     */
    public static final String RUN = "justify-chamber-run.json";

    public enum Kind { TEMPLATE, DRAFT, RUN }
    public record Entry(Kind kind, Path path, ChamberManifest manifest) {}

    private final Path home;
    private final Path saves;

    public ChamberLibrary(Path game, Path saves) {
        // Both roots are stored as absolute, normalized paths.
        this.home = game.resolve("justify-test-chambers").toAbsolutePath().normalize();
        this.saves = saves.toAbsolutePath().normalize();
    }

    public Path folder(String kind) throws IOException {
        // Only these four names are accepted; the folder is created on demand each time it is
        // asked for.
        if (!Set.of("library", "exports", "imports", "staging").contains(kind)) {
            throw new IOException("Unknown library folder");
        }
        Path folder = home.resolve(kind);
        Files.createDirectories(folder);
        return folder;
    }

    public List<Entry> list() throws IOException {
        ArrayList<Entry> result = new ArrayList<>();
        try (Stream<Path> paths = Files.list(folder("library"))) {
            // Archives are taken in path order; an unreadable archive is logged and skipped rather
            // than failing the whole list.
            for (Path file : paths.filter(path -> path.getFileName().toString().endsWith(".jtc")).sorted().toList()) {
                try {
                    result.add(new Entry(Kind.TEMPLATE, file, ChamberArchive.manifest(file)));
                } catch (IOException exception) {
                    JustifyLasers.LOGGER.warn("Cannot read chamber {}", file.getFileName(), exception);
                }
            }
        }

        if (Files.isDirectory(saves)) {
            try (Stream<Path> paths = Files.list(saves)) {
                // Only real directories holding a regular justify-chamber.json count; a world with
                // the run marker is RUN, otherwise it is DRAFT.
                for (Path world : paths.filter(path -> Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)).toList()) {
                    Path file = world.resolve("justify-chamber.json");
                    if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                        continue;
                    }
                    try {
                        result.add(new Entry(Files.exists(world.resolve(RUN)) ? Kind.RUN : Kind.DRAFT,
                                world, ChamberManifest.read(file)));
                    } catch (IOException exception) {
                        JustifyLasers.LOGGER.warn("Cannot read chamber world {}", world.getFileName(), exception);
                    }
                }
            }
        }
        // Titles compare case-insensitively, then revisions run highest first through negation:
        // revision 5 (-5) sorts before revision 2 (-2).
        result.sort(Comparator.comparing((Entry entry) -> entry.manifest().title(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(entry -> -entry.manifest().revision()));
        return List.copyOf(result);
    }

    public Path importArchive(Path source) throws IOException {
        // Copy the source once so every later step works on the same bytes.
        Path stage = folder("staging").resolve(UUID.randomUUID().toString());
        Path snapshot = folder("staging").resolve(UUID.randomUUID() + ".jtc");
        try {
            // The 2147483648-byte limit is checked up front and again while copying, because the
            // bytes read can differ from the size seen here.
            if (Files.isSymbolicLink(source) || Files.size(source) > 2147483648L) {
                throw new IOException("Invalid chamber archive");
            }
            try (InputStream in = Files.newInputStream(source);
                 OutputStream out = Files.newOutputStream(snapshot, StandardOpenOption.CREATE_NEW)) {
                byte[] buffer = new byte[65_536];
                long total = 0;
                long length = Files.size(source);
                int count;
                while ((count = in.read(buffer)) != -1) {
                    total += count;
                    if (total > 2147483648L) {
                        throw new IOException("Chamber exceeds limit");
                    }
                    out.write(buffer, 0, count);
                    // Copying fills the first 15% of progress; e.g. 30 of 60 MB reports 0.075.
                    // Math.max avoids dividing by zero for an empty file.
                    ChamberProgress.report(0.15 * total / Math.max(1, length));
                }
            }

            ChamberManifest manifest;
            // Unpacking is reported as the span from 15% to 90%.
            try (ChamberProgress.Scope ignored = ChamberProgress.range(0.15, 0.90)) {
                manifest = ChamberArchive.unpack(snapshot, stage);
            }
            // Decode the level so a corrupt world is rejected before it enters the library.
            ChamberWorldData.decode(ChamberArchive.readSmall(stage.resolve("level.dat"), 16777216));
            // The name combines id, revision and the first 16 characters of the hash. If that file
            // already exists, the snapshot is not moved and the finally block deletes it, so
            // importing the same bytes twice returns the same path.
            Path destination = folder("library").resolve(manifest.id() + "-r" + manifest.revision()
                    + "-" + ChamberArchive.hash(snapshot).substring(0, 16) + ".jtc");
            if (!Files.exists(destination)) {
                Files.move(snapshot, destination);
            }
            ChamberProgress.report(1.0);
            return destination;
        } finally {
            // The staging folder is always removed; after a successful move, deleteIfExists on the
            // snapshot does nothing.
            ChamberArchive.deleteOwnedTree(stage);
            Files.deleteIfExists(snapshot);
        }
    }

    public Path newRun(Path archive, boolean editable) throws IOException {
        Path stage = folder("staging").resolve(UUID.randomUUID().toString());
        try {
            ChamberManifest manifest;
            try (ChamberProgress.Scope ignored = ChamberProgress.range(0.00, 0.95)) {
                manifest = ChamberArchive.unpack(archive, stage);
            }
            Path level = stage.resolve("level.dat");
            if (editable) {
                // An editable copy is written with the manifest returned by fork, so both
                // level.dat and the chamber file carry it.
                manifest = manifest.fork();
            }
            ChamberManifest.atomicWrite(level,
                    ChamberWorldData.prepare(ChamberArchive.readSmall(level, 16777216), manifest, editable));
            manifest.write(stage.resolve("justify-chamber.json"));
            if (!editable) {
                // Play worlds take the origin file from beside the archive, the same sibling path
                // that rememberSource writes.
                ChamberOrigin source = ChamberOrigin.read(archive.resolveSibling(archive.getFileName() + ".origin.json"));
                // Carry the origin over only when it matches this archive's manifest and hash.
                if (source != null && source.matches(manifest) && source.sha256().equals(ChamberArchive.hash(archive))) {
                    source.nextRun().write(stage.resolve("justify-chamber-online.json"));
                }
            }
            if (!editable) {
                // The marker holds an empty object, so a new run has no "complete" field and
                // counts as unfinished.
                ChamberManifest.atomicWrite(stage.resolve(RUN), "{}\n".getBytes(StandardCharsets.UTF_8));
            }

            // An example name is JTC-Play- followed by the first 8 characters of the chamber id
            // and 8 random characters.
            Path destination = saves.resolve("JTC-" + (editable ? "Draft-" : "Play-")
                    + manifest.id().toString().substring(0, 8) + "-"
                    + UUID.randomUUID().toString().substring(0, 8));
            Files.createDirectories(saves);
            Files.move(stage, destination);
            ChamberProgress.report(1.0);
            return destination;
        } finally {
            ChamberArchive.deleteOwnedTree(stage);
        }
    }

    public void rememberSource(Path archive, String address, ChamberCatalog.Remote entry) throws IOException {
        // Nothing is recorded unless the archive's hash and manifest both equal the catalog
        // entry's.
        if (!entry.sha256().equals(ChamberArchive.hash(archive)) || !entry.manifest().equals(ChamberArchive.manifest(archive))) {
            throw new IOException("Archive source mismatch");
        }
        // Each remembered source gets a fresh random UUID.
        new ChamberOrigin(address, entry.id(), entry.manifest().revision(), entry.sha256(), UUID.randomUUID())
                .write(archive.resolveSibling(archive.getFileName() + ".origin.json"));
    }

    public Path export(Path world, ChamberManifest manifest) throws IOException {
        // A random suffix keeps repeated exports of the same revision from colliding.
        Path out = folder("exports").resolve(manifest.id() + "-r" + manifest.revision()
                + "-" + UUID.randomUUID().toString().substring(0, 8) + ".jtc");
        try (ChamberProgress.Scope ignored = ChamberProgress.range(0.00, 0.70)) {
            // While packing, level data is passed through prepare in non-editable mode.
            ChamberArchive.pack(world, manifest, out, bytes -> ChamberWorldData.prepare(bytes, manifest, false));
        }
        // Run the exported archive through import so it is validated and added to the library.
        try (ChamberProgress.Scope ignored = ChamberProgress.range(0.70, 1.00)) {
            importArchive(out);
        }
        // Returns the export path; the library copy made by importArchive has a hash-based name.
        return out;
    }

    public static String version() {
        // Falls back to "development" when the resource is missing, has no version key, or cannot
        // be read.
        try (InputStream in = ChamberLibrary.class.getResourceAsStream("/justify-api-build.properties")) {
            Properties properties = new Properties();
            if (in != null) {
                properties.load(in);
            }
            return properties.getProperty("version", "development");
        } catch (IOException exception) {
            return "development";
        }
    }
}
