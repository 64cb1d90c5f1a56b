// Stand-in for Minecraft's net.minecraft.world.entity.Relative: only the members the program calls.
package net.minecraft.world.entity;

import java.util.EnumSet;
import java.util.Set;

public enum Relative {
    X,
    Y,
    Z,
    Y_ROT,
    X_ROT,
    DELTA_X,
    DELTA_Y,
    DELTA_Z,
    ROTATE_DELTA;

    public static final Set<Relative> ALL = Set.copyOf(EnumSet.allOf(Relative.class));
    public static final Set<Relative> DELTA = Set.of(DELTA_X, DELTA_Y, DELTA_Z);
}
