/*
 * Holds an immutable chamber rule set: portal option overrides by key, a music track id and an
 * optional timeline. The compact constructor validates every instance, each with* method copies
 * through it, and resolve turns the overrides into a PortalConfig.
 */
package net.draviria.justifylasers.chambers;

import java.util.Map;
import java.util.TreeMap;

import net.draviria.justifylasers.config.PortalConfig;

public record ChamberSettings(Map<String, Integer> portal, String music, ChamberTimeline timeline) {
    /**
     * Nulls become an empty map or the no-music track. At most 64 keys are allowed, each a letter
     * followed by up to 63 letters, digits or underscores, with non-null values. Keys naming a
     * PortalConfig option must lie within its min and max; other keys are kept unchecked.
     */
    public ChamberSettings { if (portal == null) portal = Map.of(); if (music == null) music = ChamberMusicTrack.NONE.id; ChamberMusicTrack.require(music); if (portal.size() > 64) throw new IllegalArgumentException("Too many chamber settings");
        for (var entry : portal.entrySet()) { if (!entry.getKey().matches("[a-zA-Z][a-zA-Z0-9_]{0,63}") || entry.getValue() == null) throw new IllegalArgumentException("Invalid chamber setting"); for (PortalConfig.Option option : PortalConfig.Option.values()) if (option.key.equals(entry.getKey()) && (entry.getValue()<option.min || entry.getValue()>option.max)) throw new IllegalArgumentException("Chamber setting outside limits: "+option.key); }
        portal=Map.copyOf(portal); }

    public ChamberSettings(Map<String, Integer> portal, String music) { this(portal, music, null); }
    public ChamberSettings withTimeline(ChamberTimeline value) { return new ChamberSettings(portal, music, value); }
    public static ChamberSettings legacy() { return new ChamberSettings(Map.of(), ChamberMusicTrack.NONE.id); }
    public ChamberSettings withPortal(PortalConfig config) {
        // Existing keys survive, then every option key is overwritten with the config's current
        // value.
        TreeMap<String, Integer> values = new TreeMap<>(portal); for (PortalConfig.Option option : PortalConfig.Option.values()) values.put(option.key, option.value(config));
        return new ChamberSettings(values, music, timeline);
    }
    public ChamberSettings withMusic(String track) { return new ChamberSettings(portal, track, timeline); }
    /**
     * Starts from a default PortalConfig and applies only the stored options, so missing keys keep
     * their defaults and unknown keys are ignored.
     */
    public PortalConfig resolve() { PortalConfig config = new PortalConfig(); for (PortalConfig.Option option : PortalConfig.Option.values()) { Integer value = portal.get(option.key); if (value != null) option.set(config, value); } return config; }
}
