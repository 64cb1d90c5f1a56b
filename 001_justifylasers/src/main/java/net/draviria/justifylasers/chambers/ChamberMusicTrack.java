package net.draviria.justifylasers.chambers;

/** Background music a chamber may choose; the id is what manifests and packets carry. */
public enum ChamberMusicTrack {
    NONE("none", "", "");

    public final String id, album, title;

    ChamberMusicTrack(String id, String album, String title) { this.id = id; this.album = album; this.title = title; }

    public static ChamberMusicTrack require(String id) {
        for (ChamberMusicTrack track : values()) if (track.id.equals(id)) return track;
        throw new IllegalArgumentException("Unknown chamber music: " + id);
    }
}
