/*
 * Stores an integer character id on the implementing object; valid turns ids outside 0..5 into 0,
 * and name maps each id to a lowercase name.
 */
package net.draviria.justifylasers.loader.forge.character;

/** 0 vanilla, 1 Chell, 2 ATLAS, 3 P-Body, 4 Bendy, 5 Mel. */
public interface PlayerCharacter {
	int justifyCharacter();

	void justifyCharacter(int character);

	static int valid(int id) { return id < 0 || id > 5 ? 0 : id; }

	static String name(int id) { return switch (valid(id)) {
			case 1 -> "chell"; case 2 -> "atlas"; case 3 -> "pbody";
			case 4 -> "bendy"; case 5 -> "mel"; default -> "minecraft";
		};
	}
}
