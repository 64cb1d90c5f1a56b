package net.draviria.justifylasers.physics;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Places the PhysX native libraries on disk. Each file must match its pinned SHA-256 hash and
 * size, and a file already in place with that pin is left alone.
 */
public final class PhysxNativeFiles {
    /** The directory root/names..., created if needed; every name must be a plain file name. */
    public static Path directory(Path root, String... names) throws IOException {
        var directory = root;
        for (var name : names) directory = directory.resolve(plain(name));
        return Files.createDirectories(directory);
    }

    /**
     * Copies source to directory/name unless the file there already matches. The copy is checked
     * before it replaces anything, so a bad source never leaves a half-written library behind.
     * The source is always closed; a null source is a missing library.
     */
    public static void install(Path directory, String name, InputStream source, String hash, long bytes) throws IOException {
        try (var input = source) {
            if (input == null) throw new IOException("PhysX native library is missing: " + name);
            var target = directory.resolve(plain(name));
            if (matches(target, hash, bytes)) return;
            var temporary = Files.createTempFile(directory, name, ".part");
            try {
                var digest = sha256();
                long copied;
                try (var output = new DigestOutputStream(Files.newOutputStream(temporary), digest)) {
                    copied = input.transferTo(output);
                }
                if (copied != bytes || !HexFormat.of().formatHex(digest.digest()).equals(hash))
                    throw new IOException("PhysX native library does not match its pinned hash: " + name);
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /** Whether the file exists with exactly the pinned size and SHA-256 hash (lowercase hex). */
    public static boolean matches(Path file, String hash, long bytes) throws IOException {
        if (!Files.isRegularFile(file) || Files.size(file) != bytes) return false;
        var digest = sha256();
        try (var input = new DigestInputStream(Files.newInputStream(file), digest)) {
            input.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest()).equals(hash);
    }

    private static String plain(String name) throws IOException {
        if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) throw new IOException("Invalid PhysX native file name: " + name);
        return name;
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    private PhysxNativeFiles() {
    }
}
