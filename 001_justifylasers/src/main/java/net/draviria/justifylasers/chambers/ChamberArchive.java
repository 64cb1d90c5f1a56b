/*
 * Packs a world folder's allowed save files and a manifest into a zip, and unpacks such a zip into
 * a new folder, with size, count and path limits enforced in both directions. worldFile is the
 * shared allow-list: pack uses it to pick files while walking the world, and unpack uses it to
 * reject any other entry. pack writes to a temporary sibling file and moves it into place. unpack
 * removes the whole destination through deleteOwnedTree on any failure. Both report fractional
 * progress through ChamberProgress and report 1.0 on success.
 */
package net.draviria.justifylasers.chambers;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ChamberArchive {
    /**
     * MAX_BYTES is 2 GiB (2147483648 bytes) for an archive or a world total. MAX_FILE is 256 MiB
     * for a single file.
     */
    public static final long MAX_BYTES = 2L << 30, MAX_FILE = 256L << 20;
    public static final int MAX_ENTRIES = 32768;

    private ChamberArchive() {}

    /**
     * Lets the caller rewrite level.dat's bytes before they are stored in the archive.
     */
    @FunctionalInterface public interface LevelFilter { byte[] filter(byte[] level) throws IOException; }

    public static boolean worldFile(String name) {
        // Rejects backslashes, drive colons, absolute paths, any "..", and names over 240
        // characters before any pattern is tried.
        if (name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || name.startsWith("/") || name.contains("..") || name.length() > 240) return false;
        if (name.equals("level.dat") || name.equals("justify-chamber-start.dat")) return true;
        return name.matches("(?:(?:DIM-1|DIM1)/|dimensions/[a-z0-9_.-]+/(?:[a-z0-9_-]+/){1,8})?(?:(?:region|entities|poi)/r\\.-?\\d+\\.-?\\d+\\.mca|data/(?:[a-z0-9_.-]+/)?[a-zA-Z0-9_.-]+\\.dat)");
    }

    public static ChamberManifest manifest(Path path) throws IOException {
        // Symlinked archives and archives larger than MAX_BYTES are refused before the zip is
        // opened.
        if (Files.isSymbolicLink(path) || Files.size(path) > MAX_BYTES) throw new IOException("Invalid chamber archive size or link");
        try (ZipFile zip = new ZipFile(path.toFile())) {
            var entry = zip.getEntry("manifest.json");
            if (entry == null) throw new IOException("Chamber manifest missing");
            // At most 65537 bytes of manifest.json are handed to the parser.
            try (InputStream in = zip.getInputStream(entry)) { return ChamberManifest.parse(in.readNBytes(65537)); }
        }
    }

    /**
     * Streams the file through SHA-256 and returns the digest as lowercase hex, so files of any
     * size are hashed without being loaded whole.
     */
    public static String hash(Path file) throws IOException {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            try (var in = new DigestInputStream(Files.newInputStream(file), d)) { in.transferTo(OutputStream.nullOutputStream()); }
            return HexFormat.of().formatHex(d.digest());
        } catch (java.security.NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    public static void pack(Path world, ChamberManifest manifest, Path dest, LevelFilter filter) throws IOException {
        // An export fails unless the manifest has a finish point, and level.dat must be a regular
        // file that is not a link.
        if (manifest.finish() == null) throw new IOException("Set a finish point before exporting the chamber");
        if (!Files.isRegularFile(world.resolve("level.dat"), LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(world)) throw new IOException("World data missing");
        Path root = world.toAbsolutePath().normalize();
        ArrayList<Path> files = new ArrayList<>();
        // The total is held in a one-element array so the anonymous visitor can update it.
        long[] total = {0};
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes a) throws IOException {
                if (Files.isSymbolicLink(p)) throw new IOException("Linked world directories cannot be exported");
                if (p.equals(root)) return FileVisitResult.CONTINUE;
                String n = root.relativize(p).toString().replace('\\', '/');
                // Skips player, stats, datapack and config folders and any DIM* folder other than
                // DIM-1 and DIM1. For example, "DIM2" is skipped, while "DIM-1" matches the first
                // pattern but is excluded by the second.
                return n.matches("(?:playerdata|advancements|stats|datapacks|serverconfig|DIM[^/]*|dimensions)(?:/.*)?")
                        && !n.matches("(?:DIM-1|DIM1|dimensions)(?:/.*)?") ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path p, BasicFileAttributes a) throws IOException {
                String n = root.relativize(p).toString().replace('\\', '/');
                // Files outside the allow-list are ignored silently. An allowed file that is a
                // link or larger than MAX_FILE aborts the whole export.
                if (!worldFile(n)) return FileVisitResult.CONTINUE;
                if (!a.isRegularFile() || Files.isSymbolicLink(p) || a.size() > MAX_FILE) throw new IOException("Invalid world file: " + n);
                total[0] += a.size();
                files.add(p);
                if (total[0] > MAX_BYTES || files.size() > MAX_ENTRIES) throw new IOException("Chamber export exceeds limits");
                return FileVisitResult.CONTINUE;
            }
        });
        // Sorting by path makes the entry order independent of directory listing order.
        files.sort(Comparator.comparing(Path::toString));
        Files.createDirectories(dest.toAbsolutePath().getParent());
        // A random temporary name in the same directory keeps a partial zip from ever appearing at
        // dest.
        Path temp = dest.resolveSibling(dest.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            // CREATE_NEW fails rather than overwriting if the temporary name already exists.
            try (var zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(temp, java.nio.file.StandardOpenOption.CREATE_NEW)))) {
                zip.setLevel(6);
                put(zip, "manifest.json", manifest.bytes());
                long written = 0;
                byte[] buf = new byte[65536];
                for (Path p : files) {
                    String n = root.relativize(p).toString().replace('\\', '/');
                    // level.dat is read in full (at most 16 MiB) and passed through the filter.
                    // Progress counts its on-disk size so the ratio stays consistent with total.
                    if (n.equals("level.dat")) {
                        put(zip, "world/" + n, filter.filter(readSmall(p, 16 << 20)));
                        written += Files.size(p);
                        continue;
                    }
                    var e = new ZipEntry("world/" + n);
                    // A zero timestamp on every entry makes the output independent of file
                    // modification times.
                    e.setTime(0);
                    zip.putNextEntry(e);
                    try (var in = Files.newInputStream(p)) {
                        int r; while ((r = in.read(buf)) != -1) { zip.write(buf, 0, r); written += r; ChamberProgress.report((double) written / Math.max(1L, total[0])); }
                    }
                    zip.closeEntry();
                }
            }
            // Without a replace option, the move fails if dest already exists. The finally block
            // then removes the temporary file; after a successful move, the temporary path no
            // longer exists and the delete does nothing.
            Files.move(temp, dest);
            ChamberProgress.report(1.0);
        } finally { Files.deleteIfExists(temp); }
    }

    private static void put(ZipOutputStream z, String name, byte[] b) throws IOException {
        var e = new ZipEntry(name); e.setTime(0); z.putNextEntry(e); z.write(b); z.closeEntry();
    }

    public static byte[] readSmall(Path file, int limit) throws IOException {
        try (var in = Files.newInputStream(file)) {
            // Reading one byte past the limit is how oversize input is detected, without reading
            // the whole file.
            byte[] b = in.readNBytes(limit + 1);
            if (b.length > limit) throw new IOException("File exceeds limit: " + file.getFileName());
            return b;
        }
    }

    public static ChamberManifest unpack(Path archive, Path destination) throws IOException {
        // The manifest is parsed first, so an archive without a readable manifest fails before any
        // folder is created.
        ChamberManifest m = manifest(archive);
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Destination already exists");
        Path root = destination.toAbsolutePath().normalize();
        Files.createDirectories(root);
        // ok becomes true only after every entry passes, so the finally block deletes the partly
        // extracted tree on any exception.
        boolean ok = false;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // Declared sizes are used only for progress. An unknown size (-1) is counted as 0.
            long expectedWorldBytes = zip.stream().filter(e -> e.getName().startsWith("world/")).mapToLong(e -> Math.max(0, e.getSize())).sum();
            java.util.HashSet<String> seen = new java.util.HashSet<>();
            long total = 0; int count = 0; boolean level = false;
            var entries = zip.entries(); byte[] buf = new byte[65536];
            while (entries.hasMoreElements()) {
                var e = entries.nextElement(); String n = e.getName();
                // Names are compared in lower case, so entries differing only in case count as
                // duplicates.
                if (++count > MAX_ENTRIES || !seen.add(n.toLowerCase(java.util.Locale.ROOT))) throw new IOException("Too many or duplicate archive entries");
                if (n.equals("manifest.json")) continue;
                // substring(6) strips the "world/" prefix before the allow-list check.
                if (e.isDirectory() || !n.startsWith("world/") || !worldFile(n.substring(6))) throw new IOException("Unexpected chamber file: " + n);
                if (e.getSize() > MAX_FILE || e.getCompressedSize() > MAX_BYTES) throw new IOException("Chamber entry exceeds limits");
                Path target = root.resolve(n.substring(6)).normalize();
                // After normalising, the target must still lie under root.
                if (!target.startsWith(root)) throw new IOException("Invalid archive path");
                Files.createDirectories(target.getParent()); long size = 0; var crc = new java.util.zip.CRC32();
                try (var in = zip.getInputStream(e); var out = Files.newOutputStream(target, java.nio.file.StandardOpenOption.CREATE_NEW)) {
                    // The limits are checked against the bytes actually decompressed, not the
                    // sizes declared in the header. Progress is capped at 0.99 until the end.
                    int r; while ((r = in.read(buf)) != -1) { size += r; total += r; if (size > MAX_FILE || total > MAX_BYTES) throw new IOException("Chamber expanded size exceeds limits"); out.write(buf, 0, r); crc.update(buf, 0, r); ChamberProgress.report(Math.min(0.99, (double) total / Math.max(1L, expectedWorldBytes))); }
                }
                // Each extracted entry must match its declared size and CRC-32.
                if (e.getSize() != size || e.getCrc() != crc.getValue()) throw new IOException("Damaged chamber entry");
                level |= n.equals("world/level.dat");
            }
            if (!level) throw new IOException("Chamber has no world data"); ok = true; ChamberProgress.report(1.0); return m;
        } finally { if (!ok) deleteOwnedTree(root); }
    }

    /**
     * Deletes files as they are visited and each directory after its contents. With default
     * options the walk does not follow links, so a link is deleted itself rather than its target.
     */
    public static void deleteOwnedTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<>() {
            @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException { Files.delete(f); return FileVisitResult.CONTINUE; }
            @Override public FileVisitResult postVisitDirectory(Path d, IOException ex) throws IOException { if (ex != null) throw ex; Files.delete(d); return FileVisitResult.CONTINUE; }
        });
    }
}
