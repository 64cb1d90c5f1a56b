/*
 * Each helper answers one axis of an entity's target position or rotation. For a CubeEntity it
 * returns the value the cube is interpolating toward. For any other entity it returns the current
 * X, Y, Z, yaw or pitch.
 */
package net.draviria.justifylasers.loader.forge.mixin.client;

import net.draviria.justifylasers.loader.forge.platform.CubeEntity;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientPacketListener.class)
public abstract class CubeInterpolationMixin {
    private float justifylasers$targetYaw(Entity entity) {
        // Example: a cube currently at yaw 45 and lerping toward 90 gives 90, while a plain entity
        // at yaw 45 gives 45.
        return entity instanceof CubeEntity cube ? cube.lerpTargetYRot() : entity.getYRot();
    }

    private float justifylasers$targetPitch(Entity entity) {
        return entity instanceof CubeEntity cube ? cube.lerpTargetXRot() : entity.getXRot();
    }

    private double justifylasers$targetX(Entity entity) {
        return entity instanceof CubeEntity cube ? cube.lerpTargetX() : entity.getX();
    }

    private double justifylasers$targetY(Entity entity) {
        return entity instanceof CubeEntity cube ? cube.lerpTargetY() : entity.getY();
    }

    private double justifylasers$targetZ(Entity entity) {
        return entity instanceof CubeEntity cube ? cube.lerpTargetZ() : entity.getZ();
    }
}
