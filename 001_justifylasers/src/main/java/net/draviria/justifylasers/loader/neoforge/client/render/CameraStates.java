/*
 * Builds a fresh CameraRenderState from a source: the camera fields, the fog settings and the
 * camera-entity state. The result can then be held while the source is filled again for another
 * frame. Orientation, frustum, matrices and fog colour are written into the objects the new state
 * already owns through set, instead of taking the source's references.
 */
package net.draviria.justifylasers.loader.neoforge.client.render;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Copies camera render states field by field. */
final class CameraStates {
    static CameraRenderState copy(CameraRenderState source) {
        CameraRenderState copy = new CameraRenderState();
        // immutable() keeps a mutable position that the source may reuse from being shared with
        // the copy.
        copy.blockPos = source.blockPos.immutable();
        copy.pos = source.pos;
        copy.xRot = source.xRot;
        copy.yRot = source.yRot;
        copy.initialized = source.initialized;
        copy.isPanoramicMode = source.isPanoramicMode;
        copy.isFrustumCaptured = source.isFrustumCaptured;
        copy.smartCull = source.smartCull;
        copy.orientation.set(source.orientation);
        copy.cullFrustum.set(source.cullFrustum);
        copy.fogType = source.fogType;
        copy.hudFov = source.hudFov;
        copy.depthFar = source.depthFar;
        copy.projectionMatrix.set(source.projectionMatrix);
        copy.viewRotationMatrix.set(source.viewRotationMatrix);
        // The copy's own FogData and CameraEntityRenderState objects are kept and filled field by
        // field; only their values come from the source.
        FogData fog = copy.fogData, sourceFog = source.fogData;
        fog.environmentalStart = sourceFog.environmentalStart;
        fog.renderDistanceStart = sourceFog.renderDistanceStart;
        fog.environmentalEnd = sourceFog.environmentalEnd;
        fog.renderDistanceEnd = sourceFog.renderDistanceEnd;
        fog.skyEnd = sourceFog.skyEnd;
        fog.cloudEnd = sourceFog.cloudEnd;
        // The colour is written into the copy's existing colour object rather than pointing at the
        // source's.
        fog.color.set(sourceFog.color);
        CameraEntityRenderState entity = copy.entityRenderState, original = source.entityRenderState;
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
        return copy;
    }
    private CameraStates() {}
}
