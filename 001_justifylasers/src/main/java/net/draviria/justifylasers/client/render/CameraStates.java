/*
 * Builds a new camera render state and fills it field by field from an existing one, including its
 * fog data and camera-entity substate. The matrices, the frustum, the orientation and the fog
 * colour are written into the new state's own objects with set(). The block position is taken as
 * its immutable form. The remaining values are assigned directly.
 */
package net.draviria.justifylasers.client.render;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

final class CameraStates {
    static CameraRenderState copy(CameraRenderState from) {
        CameraRenderState to = new CameraRenderState();
        // immutable() keeps the copy's block position from following later changes to a mutable
        // source position.
        to.blockPos = from.blockPos.immutable();
        to.pos = from.pos;
        to.xRot = from.xRot;
        to.yRot = from.yRot;
        to.initialized = from.initialized;
        to.isPanoramicMode = from.isPanoramicMode;
        to.isFrustumCaptured = from.isFrustumCaptured;
        to.smartCull = from.smartCull;
        // set() writes into the new state's own quaternion and frustum, so the two states do not
        // share these objects.
        to.orientation.set(from.orientation);
        to.cullFrustum.set(from.cullFrustum);
        to.fogType = from.fogType;
        to.hudFov = from.hudFov;
        to.depthFar = from.depthFar;
        to.projectionMatrix.set(from.projectionMatrix);
        to.viewRotationMatrix.set(from.viewRotationMatrix);
        // The fog fields are written into the FogData the new state already holds, and only the
        // fields listed here are carried over.
        FogData fog = to.fogData;
        FogData source = from.fogData;
        fog.environmentalStart = source.environmentalStart;
        fog.renderDistanceStart = source.renderDistanceStart;
        fog.environmentalEnd = source.environmentalEnd;
        fog.renderDistanceEnd = source.renderDistanceEnd;
        fog.skyEnd = source.skyEnd;
        fog.cloudEnd = source.cloudEnd;
        fog.color.set(source.color);
        // The camera-entity substate is filled the same way, copying only the listed fields.
        CameraEntityRenderState entity = to.entityRenderState;
        CameraEntityRenderState original = from.entityRenderState;
        entity.hurtTime = original.hurtTime;
        entity.hurtDuration = original.hurtDuration;
        entity.deathTime = original.deathTime;
        entity.isSleeping = original.isSleeping;
        entity.isLiving = original.isLiving;
        entity.isPlayer = original.isPlayer;
        entity.isDeadOrDying = original.isDeadOrDying;
        entity.doesMobEffectBlockSky = original.doesMobEffectBlockSky;
        entity.hurtDir = original.hurtDir;
        entity.backwardsInterpolatedWalkDistance = original.backwardsInterpolatedWalkDistance;
        entity.bob = original.bob;
        return to;
    }

    private CameraStates() {}
}
