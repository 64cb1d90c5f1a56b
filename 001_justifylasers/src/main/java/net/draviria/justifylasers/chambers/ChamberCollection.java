/*
 * Builds a sorted list of chambers by grouping library archives and world saves on their manifest
 * id. Each group's entries are ordered newest first by file time. The newest draft and the newest
 * template are picked by revision, and the first readable origin record that matches is attached.
 * `group` is the entry point, and its private helpers turn any failure to read a time or a run
 * flag into 0 or false. The chambers come back sorted by title, ignoring case, then by id.
 */
package net.draviria.justifylasers.chambers;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Groups library archives and world saves into chambers by manifest id. */
public final class ChamberCollection {
  /**
   * The modified time is in milliseconds and is 0 when it can't be read; complete is false for
   * every entry that is not a RUN.
   */
  public record Save(ChamberLibrary.Entry entry, long modified, boolean complete) {}

  public record Chamber(
      UUID id,
      ChamberManifest manifest,
      List<ChamberLibrary.Entry> files,
      ChamberLibrary.Entry draft,
      ChamberLibrary.Entry template,
      List<Save> saves,
      ChamberOrigin source) {
    /**
     * Saves are kept newest first, so this returns the most recently modified unfinished run, or
     * null when there is none.
     */
    public Save resume() {
      return saves.stream()
          .filter(s -> s.entry().kind() == ChamberLibrary.Kind.RUN && !s.complete())
          .findFirst()
          .orElse(null);
    }

    /**
     * Because && binds tighter than ||, this is true when the creator matches. Failing that, it is
     * true only when a draft exists and either there is no creator or the account is null.
     */
    public boolean mine(String address, UUID account) {
      ChamberManifest.Creator author = this.manifest.creator();
      return author != null && author.matches(address, account)
          || this.draft != null && (author == null || account == null);
    }
  }

  public static List<Chamber> group(List<ChamberLibrary.Entry> entries) {
    LinkedHashMap<UUID, List<ChamberLibrary.Entry>> groups = new LinkedHashMap<>();
    for (ChamberLibrary.Entry entry : entries)
      groups.computeIfAbsent(entry.manifest().id(), id -> new ArrayList<>()).add(entry);
    ArrayList<Chamber> result = new ArrayList<>();
    for (Map.Entry<UUID, List<ChamberLibrary.Entry>> group : groups.entrySet()) {
      List<ChamberLibrary.Entry> files = group.getValue();
      ArrayList<Save> ordered = new ArrayList<>();
      for (ChamberLibrary.Entry entry : files)
        ordered.add(new Save(entry, modified(entry), complete(entry)));
      // Newest time comes first, and equal times fall back to path order so the result is stable;
      // for example, two saves with unreadable times (both 0) sort by path string.
      ordered.sort(
          Comparator.comparingLong(Save::modified)
              .reversed()
              .thenComparing(s -> s.entry().path().toString()));
      ChamberLibrary.Entry draft = latest(ordered, ChamberLibrary.Kind.DRAFT);
      ChamberLibrary.Entry template = latest(ordered, ChamberLibrary.Kind.TEMPLATE);
      // A group always holds at least one entry, so ordered.get(0) cannot fail here; the draft's
      // manifest wins over the template's, which wins over the newest save's.
      ChamberLibrary.Entry main =
          draft != null
              ? draft
              : template != null ? template : ordered.get(0).entry();
      ChamberOrigin source = null;
      for (Save save : ordered) {
        ChamberLibrary.Entry e = save.entry();
        Path path =
            e.kind() == ChamberLibrary.Kind.TEMPLATE
                ? e.path().resolveSibling(e.path().getFileName() + ".origin.json")
                : e.path().resolve("justify-chamber-online.json");
        try {
          ChamberOrigin value = ChamberOrigin.read(path);
          if (value != null && value.matches(e.manifest())) {
            source = value;
            break;
          }
        } catch (java.io.IOException ignored) {
        }
      }
      // files keeps every entry in input order, while the saves list drops templates and so holds
      // only world entries, newest first.
      result.add(
          new Chamber(
              group.getKey(),
              main.manifest(),
              List.copyOf(files),
              draft,
              template,
              ordered.stream()
                  .filter(s -> s.entry().kind() != ChamberLibrary.Kind.TEMPLATE)
                  .toList(),
              source));
    }
    result.sort(
        Comparator.comparing((Chamber c) -> c.manifest().title(), String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Chamber::id));
    return List.copyOf(result);
  }

  /**
   * The highest manifest revision wins and ties go to the later modification time; the result is
   * null when no entry has the given kind.
   */
  private static ChamberLibrary.Entry latest(List<Save> saves, ChamberLibrary.Kind kind) {
    return saves.stream()
        .filter(s -> s.entry().kind() == kind)
        .max(
            Comparator.comparingInt((Save s) -> s.entry().manifest().revision())
                .thenComparingLong(Save::modified))
        .map(Save::entry)
        .orElse(null);
  }

  /**
   * A template is timed by its archive file and a world by its level.dat, without following links;
   * any exception gives 0, which sorts the entry last.
   */
  private static long modified(ChamberLibrary.Entry e) {
    try {
      return Files.getLastModifiedTime(
              e.kind() == ChamberLibrary.Kind.TEMPLATE
                  ? e.path()
                  : e.path().resolve("level.dat"),
              LinkOption.NOFOLLOW_LINKS)
          .toMillis();
    } catch (Exception ignored) {
      return 0L;
    }
  }

  private static boolean complete(ChamberLibrary.Entry e) {
    if (e.kind() != ChamberLibrary.Kind.RUN) return false;
    try {
      // The run file is read with a 1 << 16 (65536) byte limit; a null result, a missing
      // "complete" key or any exception counts as not complete.
      JsonObject json =
          ChamberManifest.JSON.fromJson(
              new String(
                  ChamberArchive.readSmall(e.path().resolve(ChamberLibrary.RUN), 1 << 16),
                  StandardCharsets.UTF_8),
              JsonObject.class);
      return json != null && json.has("complete") && json.get("complete").getAsBoolean();
    } catch (Exception ignored) {
      return false;
    }
  }

  private ChamberCollection() {}
}
