/*
 * Groups library entries by chamber id into one record per chamber, holding its newest draft, its
 * newest template, its non-template saves ordered newest first, and the first matching origin
 * record found. For each entry, group reads a modification time and a completion flag, then sorts
 * the saves. It takes the chamber's manifest from the draft, else the template, else the newest
 * save, and sorts the chambers by title. Chamber.resume and Chamber.mine answer questions about
 * one chamber once group has built it.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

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

public final class ChamberCollection {
    /**
     * Modified is in milliseconds, or 0 when the timestamp cannot be read; complete can only be
     * true for RUN entries.
     */
    public record Save(ChamberLibrary.Entry entry, long modified, boolean complete) {}

    public record Chamber(UUID id, ChamberManifest manifest, List<ChamberLibrary.Entry> files,
                          ChamberLibrary.Entry draft, ChamberLibrary.Entry template, List<Save> saves,
                          ChamberOrigin source) {

        /**
         * Saves are ordered newest first, so this returns the most recently modified unfinished
         * RUN save, or null when there is none.
         */
        public Save resume() {
            return saves.stream().filter(value -> value.entry().kind() == ChamberLibrary.Kind.RUN && !value.complete()).findFirst().orElse(null);
        }

        /**
         * True when the creator matches the address and account, or when the chamber has a draft
         * and there is no creator or no account to compare.
         */
        public boolean mine(String address, UUID account) {
            ChamberManifest.Creator creator = manifest.creator();
            return creator != null && creator.matches(address, account)
                    || draft != null && (creator == null || account == null);
        }
    }

    public static List<Chamber> group(List<ChamberLibrary.Entry> entries) {
        LinkedHashMap<UUID, List<ChamberLibrary.Entry>> groups = new LinkedHashMap<>();
        for (ChamberLibrary.Entry entry : entries) {
            // Every entry lands in exactly one group, so no group is empty and ordered.get(0)
            // below always has an element.
            groups.computeIfAbsent(entry.manifest().id(), ignored -> new ArrayList<>()).add(entry);
        }

        ArrayList<Chamber> result = new ArrayList<>();
        for (Map.Entry<UUID, List<ChamberLibrary.Entry>> group : groups.entrySet()) {
            List<ChamberLibrary.Entry> files = group.getValue();
            ArrayList<Save> ordered = new ArrayList<>();
            for (ChamberLibrary.Entry entry : files) {
                ordered.add(new Save(entry, modified(entry), complete(entry)));
            }
            // Newest first; saves with the same timestamp, e.g. two at 5000 ms, fall back to path
            // text so the order stays fixed.
            ordered.sort(Comparator.comparingLong(Save::modified).reversed().thenComparing(value -> value.entry().path().toString()));

            ChamberLibrary.Entry draft = latest(ordered, ChamberLibrary.Kind.DRAFT);
            ChamberLibrary.Entry template = latest(ordered, ChamberLibrary.Kind.TEMPLATE);
            ChamberLibrary.Entry main = draft != null ? draft : template != null ? template : ordered.get(0).entry();

            ChamberOrigin source = null;
            for (Save save : ordered) {
                ChamberLibrary.Entry entry = save.entry();
                // A template keeps its origin file next to the archive file, while a world keeps
                // it inside the world folder.
                Path path = entry.kind() == ChamberLibrary.Kind.TEMPLATE
                        ? entry.path().resolveSibling(entry.path().getFileName() + ".origin.json")
                        : entry.path().resolve("justify-chamber-online.json");
                try {
                    ChamberOrigin value = ChamberOrigin.read(path);
                    // The loop stops at the first origin that matches its entry's manifest, so the
                    // newest matching save wins.
                    if (value != null && value.matches(entry.manifest())) {
                        source = value;
                        break;
                    }
                } catch (IOException ignored) {
                    // Unreadable origin files are skipped; the next save is tried.
                }
            }

            result.add(new Chamber(group.getKey(), main.manifest(), List.copyOf(files), draft, template,
                    ordered.stream().filter(value -> value.entry().kind() != ChamberLibrary.Kind.TEMPLATE).toList(), source));
        }
        // Titles compare case-insensitively, and the id breaks ties between equal titles.
        result.sort(Comparator.comparing((Chamber value) -> value.manifest().title(), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Chamber::id));
        return List.copyOf(result);
    }

    /**
     * Highest revision wins, then the latest modification; e.g. revision 3 at 100 ms beats
     * revision 2 at 900 ms.
     */
    private static ChamberLibrary.Entry latest(List<Save> saves, ChamberLibrary.Kind kind) {
        return saves.stream()
                .filter(value -> value.entry().kind() == kind)
                .max(Comparator.comparingInt((Save value) -> value.entry().manifest().revision())
                        .thenComparingLong(Save::modified))
                .map(Save::entry)
                .orElse(null);
    }

    private static long modified(ChamberLibrary.Entry entry) {
        try {
            Path reference = entry.kind() == ChamberLibrary.Kind.TEMPLATE
                    ? entry.path()
                    : entry.path().resolve("level.dat");
            // A world is dated by its level.dat rather than its folder. Any failure returns 0,
            // which sorts that save last.
            return Files.getLastModifiedTime(reference, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static boolean complete(ChamberLibrary.Entry entry) {
        if (entry.kind() != ChamberLibrary.Kind.RUN) {
            return false;
        }
        try {
            JsonObject json = ChamberManifest.JSON.fromJson(new String(ChamberArchive.readSmall(
                    entry.path().resolve(ChamberLibrary.RUN), 65_536), StandardCharsets.UTF_8), JsonObject.class);
            return json != null && json.has("complete") && json.get("complete").getAsBoolean();
        } catch (Exception ignored) {
            return false;
        }
    }

    private ChamberCollection() {}
}
