package net.draviria.justifylasers.industry;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Where the sun stands for the Lasers addon's solar machines. */
public final class SolarExposure {
    /**
     * Unit vector towards the sun, from the day time: it rises in the east (+X) at time 0, stands
     * overhead at 6000 and sets in the west at 12000; at night it points below the horizon.
     */
    public static Vec3 sunDirection(Level level, float partialTick) {
        double angle = (Math.floorMod(level.getDayTime(), 24000L) + partialTick) / 24000.0 * 2.0 * Math.PI;
        return new Vec3(Math.cos(angle), Math.sin(angle), 0.0);
    }

    private SolarExposure() {
    }
}
