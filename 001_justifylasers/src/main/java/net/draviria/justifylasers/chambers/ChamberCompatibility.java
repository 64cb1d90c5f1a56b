package net.draviria.justifylasers.chambers;

/** Whether a chamber made for one Justify version can be played on another. */
public final class ChamberCompatibility {
    private ChamberCompatibility() {}

    /**
     * Equal versions, and a development build, always pass. Otherwise both must be dotted numbers
     * with the same major part, and current must be at least required.
     */
    public static boolean accepts(String required, String current) {
        if (required == null || current == null) return false;
        if (required.equals(current) || current.equals("development")) return true;
        int[] need = numbers(required), have = numbers(current);
        if (need == null || have == null || need[0] != have[0]) return false;
        for (int i = 1; i < Math.max(need.length, have.length); i++) {
            int a = i < need.length ? need[i] : 0, b = i < have.length ? have[i] : 0;
            if (a != b) return b > a;
        }
        return true;
    }

    /** "1.4.2" or "1.4.2+mc1.21" gives {1, 4, 2}; anything else null. */
    private static int[] numbers(String version) {
        String core = version.split("[+-]", 2)[0];
        if (!core.matches("\\d{1,9}(\\.\\d{1,9}){0,3}")) return null;
        String[] parts = core.split("\\.");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) result[i] = Integer.parseInt(parts[i]);
        return result;
    }
}
