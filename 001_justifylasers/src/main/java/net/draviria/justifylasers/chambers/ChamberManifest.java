/*
 * Holds a chamber's manifest as an immutable record whose compact constructor checks every field
 * and fills defaults, so parse, read and each copy method all pass through the same checks. Bytes
 * are decoded with a size cap and strict JSON, and any failure is turned into one IOException.
 * Changes are made with copy methods that return a new manifest, which is checked again. write and
 * bytes serialize it back, and atomicWrite is shared with ChamberOrigin for its own file.
 */
package net.draviria.justifylasers.chambers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The chamber's manifest.json (in archives) or justify-chamber.json (in worlds). Every instance,
 * parsed or built, has passed the checks below, so a malformed file is refused as a whole.
 */
public record ChamberManifest(int format, UUID id, int revision, String title, String author, String description,
        String minecraft, Map<String, String> requires, int players, Point spawn, Point finish, List<Point> checkpoints,
        ChamberSettings settings, Creator creator, InventoryRules inventoryRules) {
    /**
     * Strict parsing rejects lenient JSON such as comments or unquoted names; ChamberOrigin reads
     * and writes with this same instance.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().setStrictness(Strictness.STRICT).create();
    /** Manifests are read with a 64 KiB cap. */
    private static final int MAX_BYTES = 65536;

    public record Point(double x, double y, double z, float yaw, float pitch) {
        /**
         * Rejects NaN and infinite values, so a damaged coordinate fails the whole parse instead
         * of placing a player nowhere.
         */
        public Point { if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) throw new IllegalArgumentException("Invalid chamber point"); }
    }

    /** The catalog account that owns the chamber: its server address and user id. */
    public record Creator(String address, UUID id) {
        /**
         * A null here throws NullPointerException, which parse reports as an invalid manifest like
         * any other bad field.
         */
        public Creator { Objects.requireNonNull(address); Objects.requireNonNull(id); }
        public boolean matches(String address, UUID id) { return this.address.equals(address) && this.id.equals(id); }
    }

    public record InventoryRules(boolean allowPickup, boolean allowDrop) {}

    /**
     * Runs for every construction, including Gson's, which builds records through this canonical
     * constructor.
     */
    public ChamberManifest {
        // Missing optional parts (older files) get their defaults; anything else out of shape throws.
        if (requires == null) requires = Map.of();
        if (checkpoints == null) checkpoints = List.of();
        if (settings == null) settings = ChamberSettings.legacy();
        if (inventoryRules == null) inventoryRules = new InventoryRules(false, false);
        if (author == null) author = "";
        if (description == null) description = "";
        // Only these fields are checked; finish and creator may stay null.
        if (format != 1 || id == null || revision < 1 || title == null || title.length() > 80 || author.length() > 80
                || description.length() > 2000 || minecraft == null || minecraft.length() > 64 || players < 1 || players > 2
                || spawn == null || checkpoints.size() > 64 || requires.size() > 64)
            throw new IllegalArgumentException("Invalid chamber manifest");
        // Sorted, so the same manifest always writes the same bytes.
        requires = Collections.unmodifiableMap(new TreeMap<>(requires));
        // TreeMap already refuses a null key, but it accepts null values, hence the separate
        // check.
        if (requires.containsValue(null)) throw new IllegalArgumentException("Invalid chamber manifest");
        // Also throws on a null checkpoint, so a list such as [null] is refused.
        checkpoints = List.copyOf(checkpoints);
    }

    public ChamberManifest(int format, UUID id, int revision, String title, String author, String description, String minecraft,
            Map<String, String> requires, int players, Point spawn, Point finish, List<Point> checkpoints) {
        // Passes null for settings, creator and rules; settings and rules then get their defaults,
        // while creator stays null.
        this(format, id, revision, title, author, description, minecraft, requires, players, spawn, finish, checkpoints, null, null, null);
    }

    public static ChamberManifest parse(byte[] bytes) throws IOException {
        // The size is checked before any decoding, so an oversized input is never turned into a
        // String.
        if (bytes.length > MAX_BYTES) throw new IOException("Chamber manifest too large");
        try {
            ChamberManifest manifest = JSON.fromJson(new String(bytes, StandardCharsets.UTF_8), ChamberManifest.class);
            // Gson returns null for empty input or a bare null, which would otherwise slip past
            // the constructor's checks.
            if (manifest == null) throw new IllegalArgumentException("Empty chamber manifest");
            return manifest;
        } catch (RuntimeException e) {
            throw new IOException("Invalid chamber manifest", e);
        }
    }

    /**
     * Passes the same 64 KiB cap, so reading from disk and parsing bytes share one limit.
     */
    public static ChamberManifest read(Path file) throws IOException { return parse(ChamberArchive.readSmall(file, MAX_BYTES)); }

    public byte[] bytes() { return JSON.toJson(this).getBytes(StandardCharsets.UTF_8); }

    public void write(Path file) throws IOException { atomicWrite(file, bytes()); }

    /** Writes a temp file beside the target, then moves it over, so readers never see half a file. */
    public static void atomicWrite(Path file, byte[] bytes) throws IOException {
        // A random name keeps two concurrent writers from sharing one temp file.
        Path temp = file.resolveSibling(file.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            Files.write(temp, bytes);
            // Some file systems cannot move atomically; the fallback still replaces the file, just
            // not atomically.
            try { Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Like every copy method, this goes through the canonical constructor, so an invalid value
     * throws IllegalArgumentException.
     */
    public ChamberManifest settings(ChamberSettings value) {
        return new ChamberManifest(format, id, revision, title, author, description, minecraft, requires, players, spawn, finish, checkpoints, value, creator, inventoryRules);
    }

    public ChamberManifest markers(Point spawn, Point finish, List<Point> checkpoints) {
        return new ChamberManifest(format, id, revision, title, author, description, minecraft, requires, players, spawn, finish, checkpoints, settings, creator, inventoryRules);
    }

    /** An editable copy is a new project: fresh id, first revision, no owner yet. */
    public ChamberManifest fork() {
        // A null creator leaves the copy without an owner until authored assigns one.
        return new ChamberManifest(format, UUID.randomUUID(), 1, title, author, description, minecraft, requires, players, spawn, finish, checkpoints, settings, null, inventoryRules);
    }

    /** The next revision, requiring the given version of each Justify mod it already requires. */
    public ChamberManifest publication(String version) {
        // The stored map is unmodifiable, so edits happen on a copy.
        HashMap<String, String> required = new HashMap<>(requires);
        // For example, {justify-lasers=1.4.0, minecraft=1.21} with version 1.5.0 becomes
        // {justify-lasers=1.5.0, minecraft=1.21}; Justify mods that are not already listed are not
        // added.
        required.replaceAll((mod, old) -> mod.startsWith("justify") ? version : old);
        return new ChamberManifest(format, id, revision + 1, title, author, description, minecraft, required, players, spawn, finish, checkpoints, settings, creator, inventoryRules);
    }

    public ChamberManifest authored(String author, Creator creator) {
        return new ChamberManifest(format, id, revision, title, author, description, minecraft, requires, players, spawn, finish, checkpoints, settings, creator, inventoryRules);
    }

    public ChamberManifest details(String title, String description, int players) {
        // A title longer than 80 characters, or a player count outside 1 to 2, throws here.
        return new ChamberManifest(format, id, revision, title, author, description, minecraft, requires, players, spawn, finish, checkpoints, settings, creator, inventoryRules);
    }

    public ChamberManifest rules(boolean pickup, boolean drop) {
        return new ChamberManifest(format, id, revision, title, author, description, minecraft, requires, players, spawn, finish, checkpoints, settings, creator, new InventoryRules(pickup, drop));
    }
}
