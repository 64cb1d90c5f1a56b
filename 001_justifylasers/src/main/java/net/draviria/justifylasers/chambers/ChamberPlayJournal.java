package net.draviria.justifylasers.chambers;

import java.util.UUID;

/** Plays recorded against a catalog chamber. */
public final class ChamberPlayJournal {
    /** Proof of one play attempt: where it came from, the attempt id and the key the catalog issued. */
    public record Receipt(ChamberOrigin source, UUID attempt, String key) {}

    private ChamberPlayJournal() {}
}
