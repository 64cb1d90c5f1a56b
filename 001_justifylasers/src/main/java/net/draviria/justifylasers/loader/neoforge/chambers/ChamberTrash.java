/*
 * Moves chamber templates and chamber worlds into a trash folder and back, and deletes them for
 * good. Each removal gets its own folder under trash, named by a random UUID. It holds
 * receipt.json (kind, original name, removal time), the moved item as data and, for templates, an
 * optional origin.json sidecar. read rebuilds an Entry from such a folder and runs before every
 * restore and purge, so only folders that still parse are acted on. removeAll and restoreAll check
 * every item before moving any, and undo finished moves in reverse order if a later one fails.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.util.DirectoryLock;

public final class ChamberTrash {
   /**
    * Normalized absolute folder of world saves, the base for every non-template kind.
    */
   private final Path saves;
   private final Path library;
   private final Path trash;

   public ChamberTrash(Path game, Path saves) {
      this.saves = saves.toAbsolutePath().normalize();
      Path root = game.toAbsolutePath().normalize().resolve("justify-test-chambers");
      this.library = root.resolve("library");
      this.trash = root.resolve("trash");
   }

   private Path base(ChamberLibrary.Kind kind) {
      return kind == ChamberLibrary.Kind.TEMPLATE ? this.library : this.saves;
   }

   /**
    * The source sidecar sits next to the item, so lab.jtc pairs with lab.jtc.origin.json.
    */
   private static Path origin(Path source) {
      return source.resolveSibling(source.getFileName() + ".origin.json");
   }

   /**
    * Accepts a path only if it is an immediate child of parent both as written and after resolving
    * links, and is not itself a symbolic link. toRealPath also throws when the path does not
    * exist.
    */
   private static void direct(Path path, Path parent) throws IOException {
      if (!path.toAbsolutePath().normalize().getParent().equals(parent) || Files.isSymbolicLink(path) || !path.toRealPath().getParent().equals(parent.toRealPath())) {
         throw new IOException("Invalid chamber location");
      }
   }

   /**
    * Reads the manifest that identifies a chamber. A world must be a real directory, and the
    * presence of justify-chamber-run.json must match the RUN kind, so a world whose kind changed
    * since it was listed is rejected.
    */
   private static ChamberManifest metadata(ChamberLibrary.Kind kind, Path source) throws IOException {
      if (kind == ChamberLibrary.Kind.TEMPLATE) return ChamberArchive.manifest(source);
      if (!Files.isDirectory(source, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) throw new IOException("Chamber world missing");
      if (Files.exists(source.resolve("justify-chamber-run.json")) != (kind == ChamberLibrary.Kind.RUN)) throw new IOException("Chamber kind changed");
      return ChamberManifest.read(source.resolve("justify-chamber.json"));
   }

   /**
    * Moves one selected chamber into a new trash folder and returns its Entry. The manifest id is
    * re-read from disk and must still match the selection.
    */
   public ChamberTrash.Entry remove(ChamberLibrary.Entry selection) throws IOException {
      Path source = selection.path().toAbsolutePath().normalize();
      direct(source, this.base(selection.kind()));
      ChamberManifest metadata = metadata(selection.kind(), source);
      if (!metadata.id().equals(selection.manifest().id())) throw new IOException("Selected chamber changed");
      Files.createDirectories(this.trash);
      UUID id = UUID.randomUUID();
      Path receipt = this.trash.resolve(id.toString());
      Files.createDirectory(receipt);
      ChamberTrash.Receipt value = new ChamberTrash.Receipt(selection.kind(), source.getFileName().toString(), System.currentTimeMillis());
      boolean ok = false;

      try {
         // The receipt is written before anything moves, so any folder holding data also has a
         // receipt describing it.
         ChamberManifest.atomicWrite(receipt.resolve("receipt.json"), ChamberManifest.JSON.toJson(value).getBytes(StandardCharsets.UTF_8));
         if (selection.kind() != ChamberLibrary.Kind.TEMPLATE) {
            // The world lock is taken and released at once. It only tests that nothing holds the
            // world; if that fails, nothing has moved yet.
            try (DirectoryLock lock = DirectoryLock.create(source)) {
               if (!lock.isValid()) throw new IOException("World is in use");
            }
         }

         Path sidecar = origin(source);
         // A sidecar moves only for templates that have one, and only if it also sits directly in
         // the library.
         boolean template = selection.kind() == ChamberLibrary.Kind.TEMPLATE && Files.exists(sidecar, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
         if (template) direct(sidecar, this.library);
         Files.move(source, receipt.resolve("data"));

         // If the sidecar cannot follow, the data is moved back so the item is not split between
         // trash and library.
         try {
            if (template) Files.move(sidecar, receipt.resolve("origin.json"));
         } catch (IOException failure) {
            Files.move(receipt.resolve("data"), source);
            throw failure;
         }

         ok = true;
         return new ChamberTrash.Entry(id, value.kind(), value.name(), metadata, value.removedAt());
      } finally {
         // On any failure the receipt and its folder are removed. The folder is empty by then,
         // because the data either never moved or was moved back.
         if (!ok) {
            Files.deleteIfExists(receipt.resolve("receipt.json"));
            Files.deleteIfExists(receipt);
         }
      }
   }

   /**
    * Rebuilds an Entry from trash/<id>, reading at most 4096 bytes of receipt. Bad JSON is turned
    * into an IOException.
    */
   private ChamberTrash.Entry read(UUID id) throws IOException {
      Path receipt = this.trash.resolve(id.toString());
      direct(receipt, this.trash);

      ChamberTrash.Receipt value;
      try {
         value = (ChamberTrash.Receipt)ChamberManifest.JSON
            .fromJson(
               new String(ChamberArchive.readSmall(receipt.resolve("receipt.json"), 4096), StandardCharsets.UTF_8), ChamberTrash.Receipt.class
            );
      } catch (RuntimeException e) {
         throw new IOException("Invalid trash receipt", e);
      }

      // The stored name must be one plain file name: not blank, not . or .., and without slash,
      // backslash, colon or NUL, because restore resolves it inside a base folder.
      if (value == null
         || value.kind() == null
         || value.name() == null
         || value.name().isBlank()
         || value.name().equals(".")
         || value.name().equals("..")
         || value.name().matches(".*[/\\\\:\0].*")) {
         throw new IOException("Invalid trash name");
      }

      Path data = receipt.resolve("data");
      direct(data, receipt);
      // Metadata comes from the trashed data itself, so an entry whose data no longer parses
      // cannot be read.
      return new ChamberTrash.Entry(id, value.kind(), value.name(), metadata(value.kind(), data), value.removedAt());
   }

   /**
    * Lists readable entries with the newest removal first. Folders whose name is not a UUID, or
    * whose content fails read, are skipped.
    */
   public List<ChamberTrash.Entry> list() throws IOException {
      Files.createDirectories(this.trash);
      ArrayList<ChamberTrash.Entry> entries = new ArrayList<>();

      try (Stream<Path> paths = Files.list(this.trash)) {
         for (Path child : paths.toList()) {
            try {
               entries.add(this.read(UUID.fromString(child.getFileName().toString())));
            } catch (IllegalArgumentException | IOException ignored) {
               // Unreadable trash folders are skipped.
            }
         }
      }

      entries.sort(Comparator.comparingLong(ChamberTrash.Entry::removedAt).reversed());
      return List.copyOf(entries);
   }

   /**
    * Groups entries by chamber manifest id. Because list() is newest-first, the LinkedHashMap
    * holds groups in first-seen order before the final sort.
    */
   public List<ChamberTrash.Group> groups() throws IOException {
      LinkedHashMap<UUID, List<ChamberTrash.Entry>> ids = new LinkedHashMap<>();

      for (ChamberTrash.Entry entry : this.list()) {
         ids.computeIfAbsent(entry.manifest().id(), ignored -> new ArrayList<>()).add(entry);
      }

      ArrayList<ChamberTrash.Group> result = new ArrayList<>();

      for (Map.Entry<UUID, List<ChamberTrash.Entry>> group : ids.entrySet()) {
         List<ChamberTrash.Entry> entries = group.getValue();
         // The group's manifest comes from the highest revision, with ties going to the later
         // removal; the group's removedAt is the latest removal. For revisions 3 at t=100, 3 at
         // t=200 and 2 at t=300, the group gets the t=200 manifest and removedAt 300.
         ChamberTrash.Entry latest = entries.stream()
            .max(
               Comparator.comparingInt((ChamberTrash.Entry entry) -> entry.manifest().revision())
                  .thenComparingLong(ChamberTrash.Entry::removedAt)
            )
            .orElseThrow();
         result.add(
            new ChamberTrash.Group(
               group.getKey(),
               latest.manifest(),
               List.copyOf(entries),
               entries.stream().mapToLong(ChamberTrash.Entry::removedAt).max().orElse(0L)
            )
         );
      }

      result.sort(Comparator.comparingLong(ChamberTrash.Group::removedAt).reversed());
      return List.copyOf(result);
   }

   /**
    * Trashes several files of one chamber together. Before any file moves, each selection must
    * carry the first one's manifest id both on disk and in the selection, appear only once, and,
    * for worlds, pass the lock test.
    */
   public ChamberTrash.Group removeAll(List<ChamberLibrary.Entry> selections) throws IOException {
      if (selections.isEmpty()) throw new IOException("No local chamber files");
      UUID id = selections.get(0).manifest().id();
      HashSet<Path> paths = new HashSet<>();

      for (ChamberLibrary.Entry selection : selections) {
         Path source = selection.path().toAbsolutePath().normalize();
         direct(source, this.base(selection.kind()));
         if (!paths.add(source) || !metadata(selection.kind(), source).id().equals(id) || !selection.manifest().id().equals(id)) {
            throw new IOException("Chamber selection changed");
         }

         if (selection.kind() != ChamberLibrary.Kind.TEMPLATE) {
            try (DirectoryLock lock = DirectoryLock.create(source)) {
               if (!lock.isValid()) throw new IOException("World is in use");
            }
         }
      }

      ArrayList<ChamberTrash.Entry> moved = new ArrayList<>();

      try {
         for (ChamberLibrary.Entry selection : selections) {
            moved.add(this.remove(selection));
         }
      } catch (IOException failure) {
         // Entries already moved are restored newest-first under their original names. Rollback
         // errors are attached to the first failure as suppressed exceptions.
         Collections.reverse(moved);

         for (ChamberTrash.Entry entry : moved) {
            try {
               this.restore(entry.id());
            } catch (IOException rollback) {
               failure.addSuppressed(rollback);
            }
         }

         throw failure;
      }

      // The manifest comes from the highest-revision entry. removedAt is the latest removal.
      ChamberTrash.Entry newest = moved.stream().max(Comparator.comparingInt(entry -> entry.manifest().revision())).orElseThrow();
      return new ChamberTrash.Group(id, newest.manifest(), List.copyOf(moved), moved.stream().mapToLong(ChamberTrash.Entry::removedAt).max().orElse(0L));
   }

   /**
    * Restores several entries, choosing every target name before any move.
    */
   public List<Path> restoreAll(List<ChamberTrash.Entry> entries) throws IOException {
      if (entries.isEmpty()) return List.of();
      HashSet<Path> targets = new HashSet<>();
      LinkedHashMap<UUID, String> names = new LinkedHashMap<>();

      for (ChamberTrash.Entry expected : entries) {
         ChamberTrash.Entry entry = this.read(expected.id());
         if (!entry.manifest().id().equals(expected.manifest().id())) throw new IOException("Trash selection changed");
         Path target = this.base(entry.kind()).resolve(entry.originalName());
         // A name already taken by this batch, on disk or as a sidecar gets -restored-<trash id>
         // appended. For .jtc templates it goes before the extension: lab.jtc becomes
         // lab-restored-<id>.jtc, while a world named lab becomes lab-restored-<id>.
         if (targets.contains(target) || Files.exists(target, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) || Files.exists(origin(target), new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
            String name = entry.originalName();
            String suffix = "-restored-" + entry.id();
            name = entry.kind() == ChamberLibrary.Kind.TEMPLATE && name.endsWith(".jtc") ? name.substring(0, name.length() - 4) + suffix + ".jtc" : name + suffix;
            target = this.base(entry.kind()).resolve(name);
         }

         // If even the suffixed name is taken, the whole batch stops before anything moves.
         if (!targets.add(target) || Files.exists(target, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) || Files.exists(origin(target), new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
            throw new IOException("Restored save name is occupied");
         }

         names.put(entry.id(), target.getFileName().toString());
      }

      ArrayList<ChamberLibrary.Entry> restored = new ArrayList<>();

      try {
         for (ChamberTrash.Entry entry : entries) {
            restored.add(new ChamberLibrary.Entry(entry.kind(), this.restore(entry.id(), names.get(entry.id())), entry.manifest()));
         }
      } catch (IOException failure) {
         // Restored items are trashed again newest-first, which creates new trash folders with new
         // ids.
         Collections.reverse(restored);

         for (ChamberLibrary.Entry entry : restored) {
            try {
               this.remove(entry);
            } catch (IOException rollback) {
               failure.addSuppressed(rollback);
            }
         }

         throw failure;
      }

      return restored.stream().map(ChamberLibrary.Entry::path).toList();
   }

   /**
    * Every entry is checked first, then purged one at a time, so entries purged before a failure
    * stay deleted.
    */
   public void purgeAll(List<ChamberTrash.Entry> entries) throws IOException {
      for (ChamberTrash.Entry expected : entries) {
         if (!this.read(expected.id()).manifest().id().equals(expected.manifest().id())) throw new IOException("Trash selection changed");
      }

      for (ChamberTrash.Entry entry : entries) {
         this.purge(entry.id());
      }
   }

   public Path restore(UUID id) throws IOException {
      return this.restore(id, null);
   }

   private Path restore(UUID id, String restoredName) throws IOException {
      ChamberTrash.Entry entry = this.read(id);
      Path parent = this.base(entry.kind());
      Files.createDirectories(parent);
      Path target = parent.resolve(restoredName == null ? entry.originalName() : restoredName);
      // Rejects a name that would place the target outside the base folder.
      if (!target.toAbsolutePath().normalize().getParent().equals(parent)) throw new IOException("Invalid restored location");
      if (Files.exists(target, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) throw new IOException("A chamber already uses this save name");
      Path receipt = this.trash.resolve(id.toString());
      Path sidecar = receipt.resolve("origin.json");
      // Whether a sidecar moves depends on origin.json being present in the trash folder, not on
      // the entry's kind.
      boolean template = Files.isRegularFile(sidecar, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
      if (template && Files.exists(origin(target), new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) throw new IOException("A source already uses this save name");
      Files.move(receipt.resolve("data"), target);

      try {
         if (template) Files.move(sidecar, origin(target));
      } catch (IOException failure) {
         Files.move(target, receipt.resolve("data"));
         throw failure;
      }

      // The folder can be deleted here because data and any sidecar have already been moved out of
      // it.
      Files.delete(receipt.resolve("receipt.json"));
      Files.delete(receipt);
      return target;
   }

   public void purge(UUID id) throws IOException {
      // read throws for folders that are not valid trash entries, so only well-formed entries are
      // purged here.
      this.read(id);
      Path receipt = this.trash.resolve(id.toString()).toAbsolutePath().normalize();
      if (!receipt.getParent().equals(this.trash)) throw new IOException("Invalid trash location");
      // Files are deleted as they are visited and each directory after its contents. walkFileTree
      // does not follow symbolic links by default, so a link itself is deleted, not its target.
      Files.walkFileTree(receipt, new SimpleFileVisitor<>() {
         @Override
         public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
            Files.delete(file);
            return FileVisitResult.CONTINUE;
         }

         @Override
         public FileVisitResult postVisitDirectory(Path directory, IOException error) throws IOException {
            // A directory that could not be fully listed stops the purge.
            if (error != null) throw error;
            Files.delete(directory);
            return FileVisitResult.CONTINUE;
         }
      });
   }

   /**
    * id is the trash folder's UUID, not the chamber's manifest id.
    */
   public static record Entry(UUID id, ChamberLibrary.Kind kind, String originalName, ChamberManifest manifest, long removedAt) {
   }

   /**
    * id is the chamber manifest id that every entry in the group shares.
    */
   public static record Group(UUID id, ChamberManifest manifest, List<ChamberTrash.Entry> entries, long removedAt) {
   }

   /**
    * The shape stored in receipt.json.
    */
   private static record Receipt(ChamberLibrary.Kind kind, String name, long removedAt) {
   }
}
