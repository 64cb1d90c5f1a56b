/*
 * Adds helper methods to the client packet listener that report where an entity is heading rather
 * than where it is. For a CubeEntity, each returns the matching interpolation target for yaw,
 * pitch, x, y or z; for any other entity, it returns the entity's current value. The five helpers
 * follow one pattern and share no state.
 */
package net.draviria.justifylasers.loader.neoforge.mixin.client;

import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientPacketListener.class)
public abstract class CubeInterpolationMixin {
    @SuppressWarnings("ShadowTarget")
    private float justifylasers$targetYaw(Entity value) {
        return value instanceof CubeEntity cube ? cube.lerpTargetYRot() : value.getYRot();
    }

    @SuppressWarnings("ShadowTarget")
    private float justifylasers$targetPitch(Entity value) {
        return value instanceof CubeEntity cube ? cube.lerpTargetXRot() : value.getXRot();
    }

    @SuppressWarnings("ShadowTarget")
    private double justifylasers$targetX(Entity value) {
        return value instanceof CubeEntity cube ? cube.lerpTargetX() : value.getX();
    }

    @SuppressWarnings("ShadowTarget")
    private double justifylasers$targetY(Entity value) {
        return value instanceof CubeEntity cube ? cube.lerpTargetY() : value.getY();
    }

    @SuppressWarnings("ShadowTarget")
    private double justifylasers$targetZ(Entity value) {
        return value instanceof CubeEntity cube ? cube.lerpTargetZ() : value.getZ();
    }
}
