/*
 * Holds the turret voice line table and picks a line for a defective turret's audio cue. Each line
 * has a name and a tick count, and its id is its index in LINES. EVENTS holds the matching
 * SoundEvent once bind has registered it, so event returns null before that. GROUPS records, for
 * each name prefix, the index of the first of three consecutive numbered lines, and defective uses
 * that index to pick one variant at random.
 */
package net.draviria.justifylasers.loader.neoforge.turret;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;

public final class TurretVoices {
	/**
	 * The first 11 LINES entries belong to no GROUPS prefix, and the group indices start right
	 * after them at 11.
	 */
	public static final int ORACLE_COUNT = 11;
	/**
	 * Pairs a line name with its tick count; callers read both through line(id).
	 */
	public record Line(String name, int ticks) {
	}
	/**
	 * Order matters: each group's three variants must stay adjacent and in 01, 02, 03 order,
	 * because defective adds 0 to 2 to the group's starting index.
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
	 * Parallel to LINES by index and filled only through bind; slots that are never bound stay
	 * null.
	 */
	private static final SoundEvent[] EVENTS = new SoundEvent[LINES.length];
	/**
	 * Every prefix used in defective's pools must be a key here; otherwise get returns null and
	 * unboxing it throws.
	 */
	private static final Map<String, Integer> GROUPS = new HashMap<>();
	static {
		GROUPS.put("finale02_turret_defect_return", 11);
		GROUPS.put("finale02_turret_return_defect_fail", 14);
		GROUPS.put("finale02_turret_return_defect_goodbye", 17);
		GROUPS.put("glados_battle_defect_arrive", 20);
		GROUPS.put("sp_sabotage_factory_defect_chat", 23);
		// Example: the dryfire prefix maps to 26, and LINES holds its 01, 02 and 03 lines at 26,
		// 27 and 28.
		GROUPS.put("sp_sabotage_factory_defect_dryfire", 26);
		GROUPS.put("sp_sabotage_factory_defect_fail", 29);
		GROUPS.put("sp_sabotage_factory_defect_laugh", 32);
		GROUPS.put("sp_sabotage_factory_defect_pass", 35);
		GROUPS.put("sp_sabotage_factory_defect_postrange", 38);
		GROUPS.put("sp_sabotage_factory_defect_prerange", 41);
		GROUPS.put("sp_sabotage_factory_defect_test", 44);
	}

	public static int count() {
		return LINES.length;
	}

	public static Line line(int id) {
		// Ids outside 0 to count() minus one give null rather than throwing.
		return id >= 0 && id < LINES.length ? LINES[id] : null;
	}

	public static SoundEvent event(int id) {
		return id >= 0 && id < EVENTS.length ? EVENTS[id] : null;
	}

	/**
	 * Expects an id from 0 to count() minus one; unlike line and event, it does no range check.
	 */
	public static void bind(int id, SoundEvent event) {
		EVENTS[id] = event;
	}

	/**
	 * Returns a line id for the cue, or -1 when the cue has no pool.
	 */
	public static int defective(TurretAudio.Cue cue, RandomSource random) {
		String[] pool = switch (cue) {
			case DEPLOY -> new String[]{"sp_sabotage_factory_defect_prerange", "sp_sabotage_factory_defect_test"};
			case SEARCH -> new String[]{"sp_sabotage_factory_defect_postrange", "sp_sabotage_factory_defect_chat", "sp_sabotage_factory_defect_laugh"};
			case RETRACT -> new String[]{"sp_sabotage_factory_defect_pass", "finale02_turret_return_defect_goodbye"};
			case PICKUP -> new String[]{"glados_battle_defect_arrive", "finale02_turret_defect_return"};
			case TIPPED, DISABLED -> new String[]{"sp_sabotage_factory_defect_fail", "finale02_turret_return_defect_fail"};
			case DRY_FIRE -> new String[]{"sp_sabotage_factory_defect_dryfire"};
			default -> new String[0];
		};
		// A group is chosen uniformly from the pool, then one of its three variants. For DRY_FIRE
		// the only group starts at 26, so the result is 26, 27 or 28. With two groups, each of the
		// six ids comes up one time in six.
		return pool.length == 0 ? -1 : GROUPS.get(pool[random.nextInt(pool.length)]) + random.nextInt(3);
	}

	private TurretVoices() {
	}
}
