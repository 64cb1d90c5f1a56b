/*
 * Holds immutable chamber rules: portal option values by key, a music track id and an optional
 * timeline. The constructor validates every instance, the with-methods return validated copies,
 * and resolve turns the stored values into a PortalConfig.
 */
package net.draviria.justifylasers.loader.neoforge.chambers;

import java.util.Map;
import java.util.TreeMap;

import net.draviria.justifylasers.loader.neoforge.config.PortalConfig;

public record ChamberSettings(Map<String, Integer> portal, String music, ChamberTimeline timeline) {
    /**
     * A null portal map becomes empty, and null music becomes NONE before the track id is checked.
     * Up to 64 keys are allowed, each a letter followed by up to 63 letters, digits or
     * underscores. Keys naming a known option must lie within its min and max, while unknown keys
     * are kept but ignored by resolve.
     */
    public ChamberSettings {
        if (portal == null) portal = Map.of();
        if (music == null) music = ChamberMusicTrack.NONE.id;
        ChamberMusicTrack.require(music);
        if (portal.size() > 64) throw new IllegalArgumentException("Too many chamber settings");
        for (Map.Entry<String, Integer> entry : portal.entrySet()) {
            if (!entry.getKey().matches("[a-zA-Z][a-zA-Z0-9_]{0,63}") || entry.getValue() == null)
                throw new IllegalArgumentException("Invalid chamber setting");
            for (PortalConfig.Option option : PortalConfig.Option.values())
                if (option.key.equals(entry.getKey()) && (entry.getValue() < option.min || entry.getValue() > option.max))
                    throw new IllegalArgumentException("Chamber setting outside limits: " + option.key);
        }
        portal = Map.copyOf(portal);
    }

    public ChamberSettings(Map<String, Integer> portal, String music) {
        this(portal, music, null);
    }

    public ChamberSettings withTimeline(ChamberTimeline value) {
        return new ChamberSettings(portal, music, value);
    }

    public static ChamberSettings legacy() {
        return new ChamberSettings(Map.of(), ChamberMusicTrack.NONE.id);
    }

    public ChamberSettings withPortal(PortalConfig config) {
        // Every known option is overwritten with the value from config, and unknown keys are kept.
        TreeMap<String, Integer> values = new TreeMap<>(portal);
        for (PortalConfig.Option option : PortalConfig.Option.values()) values.put(option.key, option.value(config));
        return new ChamberSettings(values, music, timeline);
    }

    public ChamberSettings withMusic(String track) {
        return new ChamberSettings(portal, track, timeline);
    }

    /**
     * Starts from a default PortalConfig and applies only the keys that are present.
     */
    public PortalConfig resolve() {
        PortalConfig config = new PortalConfig();
        for (PortalConfig.Option option : PortalConfig.Option.values()) {
            Integer value = portal.get(option.key);
            if (value != null) option.set(config, value);
        }
        return config;
    }
}
