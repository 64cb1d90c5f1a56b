/*
 * Holds the turret voice table: each line's sound name and its length in ticks, a parallel array
 * of sound events filled in through bind, and a picker that turns a TurretAudio cue into a random
 * line index for a defective turret. One index space, positions in LINES, is shared by line, event
 * and bind, so the table order is part of the contract. defective depends on each GROUPS value
 * pointing at the first of three consecutive entries.
 */
package net.draviria.justifylasers.turret;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

/**
 * Turret voice lines with their lengths in ticks.
 */
public final class TurretVoices {
    /**
     * ticks is the clip length at 20 ticks per second; for example, 179 ticks is about nine
     * seconds.
     */
    public record Line(String name, int ticks) {}

    /**
     * Order matters. The first ORACLE_COUNT entries are the eleven different_turret lines, and
     * every later group is three consecutive entries numbered 01 to 03, whose first index GROUPS
     * records.
     */
    private static final Line[] LINES = {
            new Line("different_turret01", 17),
            new Line("different_turret02", 24),
            new Line("different_turret03", 34),
            new Line("different_turret04", 179),
            new Line("different_turret05", 22),
            new Line("different_turret06", 31),
            new Line("different_turret07", 23),
            new Line("different_turret08", 24),
            new Line("different_turret09", 45),
            new Line("different_turret10", 39),
            new Line("different_turret11", 11),
            new Line("finale02_turret_defect_return01", 18),
            new Line("finale02_turret_defect_return02", 13),
            new Line("finale02_turret_defect_return03", 17),
            new Line("finale02_turret_return_defect_fail01", 7),
            new Line("finale02_turret_return_defect_fail02", 10),
            new Line("finale02_turret_return_defect_fail03", 9),
            new Line("finale02_turret_return_defect_goodbye01", 37),
            new Line("finale02_turret_return_defect_goodbye02", 17),
            new Line("finale02_turret_return_defect_goodbye03", 21),
            new Line("glados_battle_defect_arrive01", 22),
            new Line("glados_battle_defect_arrive02", 20),
            new Line("glados_battle_defect_arrive03", 22),
            new Line("sp_sabotage_factory_defect_chat01", 75),
            new Line("sp_sabotage_factory_defect_chat02", 84),
            new Line("sp_sabotage_factory_defect_chat03", 25),
            new Line("sp_sabotage_factory_defect_dryfire01", 11),
            new Line("sp_sabotage_factory_defect_dryfire02", 19),
            new Line("sp_sabotage_factory_defect_dryfire03", 16),
            new Line("sp_sabotage_factory_defect_fail01", 19),
            new Line("sp_sabotage_factory_defect_fail02", 14),
            new Line("sp_sabotage_factory_defect_fail03", 33),
            new Line("sp_sabotage_factory_defect_laugh01", 15),
            new Line("sp_sabotage_factory_defect_laugh02", 20),
            new Line("sp_sabotage_factory_defect_laugh03", 23),
            new Line("sp_sabotage_factory_defect_pass01", 15),
            new Line("sp_sabotage_factory_defect_pass02", 18),
            new Line("sp_sabotage_factory_defect_pass03", 42),
            new Line("sp_sabotage_factory_defect_postrange01", 44),
            new Line("sp_sabotage_factory_defect_postrange02", 63),
            new Line("sp_sabotage_factory_defect_postrange03", 25),
            new Line("sp_sabotage_factory_defect_prerange01", 56),
            new Line("sp_sabotage_factory_defect_prerange02", 26),
            new Line("sp_sabotage_factory_defect_prerange03", 28),
            new Line("sp_sabotage_factory_defect_test01", 8),
            new Line("sp_sabotage_factory_defect_test02", 14),
            new Line("sp_sabotage_factory_defect_test03", 12)
    };

    /**
     * Parallel to LINES. Each slot stays null until bind fills it, and event hands back whatever
     * is there.
     */
    private static final SoundEvent[] EVENTS = new SoundEvent[LINES.length];
    /**
     * Matches the eleven different_turret entries at indices 0 to 10, which is also where the
     * first GROUPS offset begins.
     */
    public static final int ORACLE_COUNT = 11;
    /**
     * Maps each group prefix to the index of its 01 entry; dryfire maps to 26, so its lines are
     * 26, 27 and 28. Inserting or removing a line ahead of a group shifts its index, and the
     * change has to be mirrored here.
     */
    private static final Map<String, Integer> GROUPS = new HashMap<>();
    static {
        GROUPS.put("finale02_turret_defect_return", 11);
        GROUPS.put("finale02_turret_return_defect_fail", 14);
        GROUPS.put("finale02_turret_return_defect_goodbye", 17);
        GROUPS.put("glados_battle_defect_arrive", 20);
        GROUPS.put("sp_sabotage_factory_defect_chat", 23);
        GROUPS.put("sp_sabotage_factory_defect_dryfire", 26);
        GROUPS.put("sp_sabotage_factory_defect_fail", 29);
        GROUPS.put("sp_sabotage_factory_defect_laugh", 32);
        GROUPS.put("sp_sabotage_factory_defect_pass", 35);
        GROUPS.put("sp_sabotage_factory_defect_postrange", 38);
        GROUPS.put("sp_sabotage_factory_defect_prerange", 41);
        GROUPS.put("sp_sabotage_factory_defect_test", 44);
    }

    public static int count() { return LINES.length; }
    /**
     * An index outside 0 to count()-1 gives null instead of throwing.
     */
    public static Line line(int index) {
        return index < 0 || index >= LINES.length ? null : LINES[index];
    }
    public static SoundEvent event(int index) {
        return index < 0 || index >= EVENTS.length ? null : EVENTS[index];
    }
    /**
     * Unlike line and event, bind has no range check, so an index outside 0 to count()-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void bind(int index, SoundEvent event) { EVENTS[index] = event; }

    /**
     * Returns -1 for cues that have no defective lines, so callers must check for it before using
     * the index.
     */
    public static int defective(TurretAudio.Cue cue, RandomSource random) {
        String[] groups = switch (cue) {
            case DEPLOY -> new String[]{"sp_sabotage_factory_defect_prerange", "sp_sabotage_factory_defect_test"};
            case SEARCH -> new String[]{"sp_sabotage_factory_defect_postrange", "sp_sabotage_factory_defect_chat", "sp_sabotage_factory_defect_laugh"};
            case RETRACT -> new String[]{"sp_sabotage_factory_defect_pass", "finale02_turret_return_defect_goodbye"};
            case PICKUP -> new String[]{"glados_battle_defect_arrive", "finale02_turret_defect_return"};
            case TIPPED, DISABLED -> new String[]{"sp_sabotage_factory_defect_fail", "finale02_turret_return_defect_fail"};
            case DRY_FIRE -> new String[]{"sp_sabotage_factory_defect_dryfire"};
            default -> new String[0];
        };
        if (groups.length == 0) return -1;
        // Picks one group uniformly, then one of its three lines; for example, RETRACT choosing
        // the goodbye group (17) yields 17, 18 or 19.
        return GROUPS.get(groups[random.nextInt(groups.length)]) + random.nextInt(3);
    }

    private TurretVoices() {}
}
