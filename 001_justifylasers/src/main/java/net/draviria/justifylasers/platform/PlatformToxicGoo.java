/*
 * Builds ToxicGooFluid instances for the still or flowing variant; initialize does nothing.
 */
package net.draviria.justifylasers.platform;

import net.draviria.justifylasers.gel.ToxicGooFluid;

public final class PlatformToxicGoo {
    public static void initialize() {
    }

    public static ToxicGooFluid create(boolean flowing) {
        return new ToxicGooFluid(flowing);
    }

    private PlatformToxicGoo() {
    }
}
