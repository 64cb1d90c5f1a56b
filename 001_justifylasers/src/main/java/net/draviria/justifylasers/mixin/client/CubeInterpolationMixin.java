/*
 * Supplies rotation and position values to the client class it mixes into, letting CubeEntity
 * instances report their own stored values while every other entity reports its current ones.
 */
package net.draviria.justifylasers.mixin.client;

import net.draviria.justifylasers.platform.CubeEntity;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Reads the target rotation and position of a {@link CubeEntity}, falling back to the entity's
 * current values for any other entity.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public abstract class CubeInterpolationMixin {
    /**
     * Each helper is a single instanceof pattern check, so a null entity fails the test and the
     * fallback call on it throws NullPointerException.
     */
    private float justifylasers$targetYaw(class_1297 entity) {
        return entity instanceof CubeEntity cube ? cube.method_53831() : entity.method_36454();
    }

    private float justifylasers$targetPitch(class_1297 entity) {
        return entity instanceof CubeEntity cube ? cube.method_53829() : entity.method_36455();
    }

    /**
     * Positions are doubles and rotations floats, matching the return types of the methods each
     * branch calls.
     */
    private double justifylasers$targetX(class_1297 entity) {
        return entity instanceof CubeEntity cube ? cube.method_53830() : entity.method_23317();
    }

    private double justifylasers$targetY(class_1297 entity) {
        return entity instanceof CubeEntity cube ? cube.method_53827() : entity.method_23318();
    }

    private double justifylasers$targetZ(class_1297 entity) {
        return entity instanceof CubeEntity cube ? cube.method_53828() : entity.method_23321();
    }
}
