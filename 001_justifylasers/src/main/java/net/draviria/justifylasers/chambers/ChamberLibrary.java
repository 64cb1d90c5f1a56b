/*
 * Manages the "justify-test-chambers" folder tree under the game directory and the chamber worlds
 * in the saves directory. `list` collects archives and marked worlds as entries. `importArchive`
 * snapshots an archive, unpacks it to validate it and files it in the library under an
 * id-revision-hash name. `newRun` unpacks an archive into a JTC-Draft or JTC-Play world, and
 * `export` packs a world and then imports the result. Work happens in random-named staging paths
 * that finally blocks remove, and progress is reported through ChamberProgress ranges.
 */
package net.draviria.justifylasers.chambers;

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

import net.draviria.justifylasers.JustifyLasers;

/** Owns the portable library and the `saves/JTC-*` world lifecycle. */
public final class ChamberLibrary {
  /**
   * A TEMPLATE is a .jtc archive in the library, a DRAFT is a world with a manifest but no run
   * file, and a RUN is a world that has the run file.
   */
  public enum Kind {
    TEMPLATE,
    DRAFT,
    RUN
  }

  public record Entry(Kind kind, Path path, ChamberManifest manifest) {}

  /**
   * This file's presence in a world marks the world as a RUN; newRun writes it as "{}" for play
   * worlds only.
   */
  public static final String RUN = "justify-chamber-run.json";
  private final Path home;
  private final Path saves;

  public ChamberLibrary(Path game, Path saves) {
    this.home = game.resolve("justify-test-chambers").toAbsolutePath().normalize();
    this.saves = saves.toAbsolutePath().normalize();
  }

  /**
   * Only four names are accepted and any other throws; the directory is created if it is missing.
   */
  public Path folder(String name) throws IOException {
    if (!Set.of("library", "exports", "imports", "staging").contains(name))
      throw new IOException("Unknown library folder");
    Path p = home.resolve(name);
    Files.createDirectories(p);
    return p;
  }

  /**
   * Archives whose manifest can't be read are logged and skipped. Worlds count only when they are
   * non-link directories holding a regular justify-chamber.json. A missing saves directory just
   * yields the archives alone.
   */
  public List<Entry> list() throws IOException {
    ArrayList<Entry> result = new ArrayList<>();
    try (Stream<Path> paths = Files.list(folder("library"))) {
      for (Path file :
          paths
              .filter(p -> p.getFileName().toString().endsWith(".jtc"))
              .sorted()
              .toList()) {
        try {
          result.add(new Entry(Kind.TEMPLATE, file, ChamberArchive.manifest(file)));
        } catch (IOException exception) {
          JustifyLasers.LOGGER.warn("Cannot read chamber {}", file.getFileName(), exception);
        }
      }
    }
    if (Files.isDirectory(saves)) {
      try (Stream<Path> paths = Files.list(saves)) {
        for (Path world :
            paths.filter(p -> Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)).toList()) {
          Path file = world.resolve("justify-chamber.json");
          if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) continue;
          try {
            result.add(
                new Entry(
                    Files.exists(world.resolve(RUN)) ? Kind.RUN : Kind.DRAFT,
                    world,
                    ChamberManifest.read(file)));
          } catch (IOException exception) {
            JustifyLasers.LOGGER.warn("Cannot read chamber world {}", world.getFileName(), exception);
          }
        }
      }
    }
    // Entries sort by title ignoring case, then by negated revision, so the higher revision comes
    // first; "Lab" r3 sorts before "Lab" r1.
    result.sort(
        Comparator.comparing((Entry e) -> e.manifest.title(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(e -> -e.manifest.revision()));
    return List.copyOf(result);
  }

  public Path importArchive(Path source) throws IOException {
    Path stage = folder("staging").resolve(UUID.randomUUID().toString());
    Path snapshot = folder("staging").resolve(UUID.randomUUID() + ".jtc");
    try {
      // The limit of 2147483648 (2^31) bytes is checked on the size up front and again while
      // copying, so a file that grows during the copy is still stopped.
      if (Files.isSymbolicLink(source) || Files.size(source) > 2147483648L)
        throw new IOException("Invalid chamber archive");
      try (InputStream in = Files.newInputStream(source);
          OutputStream out = Files.newOutputStream(snapshot, StandardOpenOption.CREATE_NEW)) {
        byte[] buffer = new byte[1 << 16];
        long total = 0;
        long length = Files.size(source);
        int count;
        while ((count = in.read(buffer)) != -1) {
          total += count;
          if (total > 2147483648L) throw new IOException("Chamber exceeds limit");
          out.write(buffer, 0, count);
          // Copying fills the first 15% of progress; a 1000-byte file at 500 bytes reports 0.075,
          // and Math.max avoids dividing by zero for an empty file.
          ChamberProgress.report(0.15 * total / Math.max(1L, length));
        }
      }
      ChamberManifest manifest;
      try (var progress = ChamberProgress.range(0.15, 0.90)) {
        manifest = ChamberArchive.unpack(snapshot, stage);
      }
      // level.dat is decoded only to make sure it parses, with a 16 << 20 (16 MiB) read limit; the
      // result is discarded, and an exception aborts the import.
      ChamberWorldData.decode(ChamberArchive.readSmall(stage.resolve("level.dat"), 16 << 20));
      // The name combines id, revision and the first 16 characters of the snapshot hash. An
      // identical archive imported again finds the existing file, skips the move and lets the
      // finally block delete the snapshot.
      Path destination =
          folder("library")
              .resolve(
                  manifest.id()
                      + "-r"
                      + manifest.revision()
                      + "-"
                      + ChamberArchive.hash(snapshot).substring(0, 16)
                      + ".jtc");
      if (!Files.exists(destination)) Files.move(snapshot, destination);
      ChamberProgress.report(1.0);
      return destination;
    } finally {
      ChamberArchive.deleteOwnedTree(stage);
      Files.deleteIfExists(snapshot);
    }
  }

  /**
   * An editable run forks the manifest and becomes a Draft world; otherwise it becomes a Play
   * world with a run marker. In both cases level.dat is rewritten through ChamberWorldData.prepare
   * with the final manifest.
   */
  public Path newRun(Path archive, boolean editable) throws IOException {
    Path stage = folder("staging").resolve(UUID.randomUUID().toString());
    try {
      ChamberManifest m;
      try (var progress = ChamberProgress.range(0.0, 0.95)) {
        m = ChamberArchive.unpack(archive, stage);
      }
      Path level = stage.resolve("level.dat");
      if (editable) m = m.fork();
      ChamberManifest.atomicWrite(
          level,
          ChamberWorldData.prepare(
              ChamberArchive.readSmall(level, 16 << 20), m, editable));
      m.write(stage.resolve("justify-chamber.json"));
      if (!editable) {
        ChamberOrigin source =
            ChamberOrigin.read(
                archive.resolveSibling(archive.getFileName() + ".origin.json"));
        // The origin carries over only when it matches the manifest and its recorded sha256 equals
        // the archive's current hash; the world then gets the value of nextRun.
        if (source != null
            && source.matches(m)
            && source.sha256().equals(ChamberArchive.hash(archive)))
          source.nextRun().write(stage.resolve("justify-chamber-online.json"));
      }
      if (!editable)
        ChamberManifest.atomicWrite(stage.resolve(RUN), "{}\n".getBytes(StandardCharsets.UTF_8));
      // The world folder name joins the first 8 characters of the chamber id with 8 random
      // characters, so repeated runs of one chamber get distinct folders.
      Path destination =
          saves.resolve(
              "JTC-"
                  + (editable ? "Draft-" : "Play-")
                  + m.id().toString().substring(0, 8)
                  + "-"
                  + UUID.randomUUID().toString().substring(0, 8));
      Files.createDirectories(saves);
      Files.move(stage, destination);
      ChamberProgress.report(1.0);
      return destination;
    } finally {
      ChamberArchive.deleteOwnedTree(stage);
    }
  }

  /**
   * Both the archive hash and its manifest must equal the catalog entry, or nothing is written;
   * the origin file sits beside the archive with a fresh random UUID.
   */
  public void rememberSource(Path archive, String address, ChamberCatalog.Remote entry)
      throws IOException {
    if (!entry.sha256().equals(ChamberArchive.hash(archive))
        || !entry.manifest().equals(ChamberArchive.manifest(archive)))
      throw new IOException("Archive source mismatch");
    new ChamberOrigin(
            address, entry.id(), entry.manifest().revision(), entry.sha256(), UUID.randomUUID())
        .write(archive.resolveSibling(archive.getFileName() + ".origin.json"));
  }

  /**
   * A random 8-character suffix keeps repeated exports of the same revision from colliding. Packed
   * bytes pass through prepare with editable false, and the archive is then imported so the
   * library gets its own copy; the returned path is the one in exports.
   */
  public Path export(Path world, ChamberManifest m) throws IOException {
    Path out =
        folder("exports")
            .resolve(
                m.id()
                    + "-r"
                    + m.revision()
                    + "-"
                    + UUID.randomUUID().toString().substring(0, 8)
                    + ".jtc");
    try (var progress = ChamberProgress.range(0.0, 0.70)) {
      ChamberArchive.pack(world, m, out, bytes -> ChamberWorldData.prepare(bytes, m, false));
    }
    try (var progress = ChamberProgress.range(0.70, 1.0)) {
      importArchive(out);
    }
    return out;
  }

  /**
   * The result is "development" when the resource is missing, has no "version" key, or fails to
   * load.
   */
  public static String version() {
    try (var in = ChamberLibrary.class.getResourceAsStream("/justify-api-build.properties")) {
      Properties p = new Properties();
      if (in != null) p.load(in);
      return p.getProperty("version", "development");
    } catch (IOException exception) {
      return "development";
    }
  }

}
