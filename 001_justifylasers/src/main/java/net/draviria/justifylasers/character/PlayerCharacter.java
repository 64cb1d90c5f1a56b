/*
 * Holds a per-player character id and maps it to a name. valid turns any id outside 0–5 into 0, so
 * name(9) returns "minecraft".
 */
package net.draviria.justifylasers.character;

public interface PlayerCharacter {
    int justifyCharacter();

    void justifyCharacter(int value);

    static int valid(int value) {
        return value >= 0 && value <= 5 ? value : 0;
    }

    static String name(int value) {
        return switch (valid(value)) {
            case 1 -> "chell";
            case 2 -> "atlas";
            case 3 -> "pbody";
            case 4 -> "bendy";
            case 5 -> "mel";
            default -> "minecraft";
        };
    }
}
