/*
 * Drives a ceiling-mounted head that turns to follow the nearest player and plays voice lines. On
 * the server, tick rebuilds the block's parts and breaks the block once the block above lacks a
 * sturdy bottom face. Every 5 ticks it also picks a target and target angles, and sends a client
 * update only when these change. On both sides, tick then eases yaw, pitch and a smoothed look
 * point toward those targets, keeping the previous values for partial-tick interpolation. Only the
 * target angles, target id and voice state are saved.
 */
package net.draviria.justifylasers.loader.forge.block.entity;

import net.draviria.justifylasers.loader.forge.block.CeilingNpcBlock;
import net.draviria.justifylasers.loader.forge.npc.PersonalityVoices;
import net.draviria.justifylasers.loader.forge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.forge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CeilingNpcBlockEntity extends LaserBlockEntity {
    private float targetYaw;
    private float targetPitch;

    private float yaw;
    private float pitch;
    private float oldYaw;
    private float oldPitch;
    /**
     * Ticks left before the next voice line; counted down on the server only.
     */
    private int voiceDelay = 80;
    /**
     * Last voice played, -1 for none; passed back to PersonalityVoices when choosing the next
     * line.
     */
    private int lastVoice = -1;
    /**
     * Entity id of the followed player, -1 for none; sent to clients so they can resolve the same
     * entity.
     */
    private int targetId = -1;
    /**
     * Not saved, so a freshly loaded head rebuilds its parts on its first server tick.
     */
    private boolean geometryReady;
    private Vec3 previousTarget;
    private Vec3 smoothedTarget;

    public CeilingNpcBlockEntity(final BlockPos pos, final BlockState state) {
        super(ModPortals.CEILING_NPC_ENTITY, pos, state);
    }

    public boolean wheatley() {
        return ((CeilingNpcBlock) getBlockState().getBlock()).wheatley;
    }

    public float yaw(final float partialTick) {
        return Mth.lerp(partialTick, oldYaw, yaw);
    }

    public float pitch(final float partialTick) {
        return Mth.lerp(partialTick, oldPitch, pitch);
    }

    public Vec3 target(final float partialTick) {
        // Null until the first tick has set the smoothed point.
        return smoothedTarget == null ? null : previousTarget.lerp(smoothedTarget, partialTick);
    }

    private Vec3 restEye() {
        // Model-space eye position, scaled and rotated into world space.
        final var eye = wheatley() ? new Vec3(0.5, -4.677866, 1.277347) : new Vec3(0.476329, -4.909174, 1.392763);
        final double scale = ((CeilingNpcBlock) getBlockState().getBlock()).modelScale();
        // Moves the origin to the block's centre at y=1 before scaling, so the model shrinks or
        // grows around that point, then rotates by facing and moves to world position.
        return eye.subtract(0.5, 1, 0.5).scale(scale).add(0, 1, 0).yRot((float) Math.toRadians(
                -getBlockState().getValue(CeilingNpcBlock.FACING).toYRot())).add(
                worldPosition.getX() + .5, worldPosition.getY(), worldPosition.getZ() + .5);
    }

    public static void tick(
        final Level world, final BlockPos pos, final BlockState state,
        final CeilingNpcBlockEntity blockEntity) {
        blockEntity.oldYaw = blockEntity.yaw;
        blockEntity.oldPitch = blockEntity.pitch;
        if (!world.isClientSide) {
            // Adding the position staggers the 40-tick refresh, so neighbouring heads don't all
            // rebuild on the same tick.
            if (!blockEntity.geometryReady
                || Math.floorMod(world.getGameTime() + pos.asLong(), 40) == 0) {
                ((CeilingNpcBlock) state.getBlock()).refreshParts(world, pos, state);
                blockEntity.geometryReady = true;
            }

            // Checked once a second; destroyBlock drops the block, and the early return skips the
            // rest of the tick.
            if (world.getGameTime() % 20 == 0
                && !world.getBlockState(pos.above()).isFaceSturdy(world, pos.above(), Direction.DOWN)) {
                world.destroyBlock(pos, true);
                return;
            }

            if (blockEntity.voiceDelay > 0) blockEntity.voiceDelay--;

            if (world.getGameTime() % 5 == 0) {
                final var eye = blockEntity.restEye();
                Player target = null;
                // Only players strictly within 24 blocks of the eye are considered; the closest
                // living non-spectator wins.
                double nearest = 24 * 24;
                for (final Player player : world.players()) {
                    final double distance = player.distanceToSqr(eye);
                    if (player.isAlive() && !player.isSpectator() && distance < nearest) {
                        target = player;
                        nearest = distance;
                    }
                }

                // With no target, both angles fall back to 0, the rest pose.
                float wantYaw = 0;
                float wantPitch = 0;
                if (target != null) {
                    final var toPlayer = target.getEyePosition().subtract(eye);
                    // Bearing to the player relative to the block's facing.
                    final double local = Math.atan2(toPlayer.x, toPlayer.z)
                            + Math.toRadians(state.getValue(CeilingNpcBlock.FACING).toYRot());
                    // Adding the facing rotation turns the bearing into the block's own frame.
                    // Example: equal +x and +z offsets give 45 degrees, plus the facing's yaw,
                    // wrapped into -180 to 180.
                    wantYaw = Mth.wrapDegrees((float) Math.toDegrees(local));
                    // Pitch toward the player, limited to 40 degrees either way.
                    wantPitch = Mth.clamp((float) Math.toDegrees(-Math.atan2(
                            toPlayer.y, toPlayer.horizontalDistance())), -40, 40);

                    // Speaks only while a player is targeted; the next delay is the line's own
                    // delay plus 240 to 480 ticks.
                    if (blockEntity.voiceDelay == 0) {
                        blockEntity.lastVoice = PersonalityVoices.speak(
                                world, eye, blockEntity.wheatley(), blockEntity.lastVoice);
                        blockEntity.voiceDelay = PersonalityVoices.delay(
                            blockEntity.wheatley(), blockEntity.lastVoice)
                            + 240 + world.random.nextInt(241);
                        blockEntity.setChanged();
                    }
                }

                final int id = target == null ? -1 : target.getId();
                // A half-degree threshold keeps small angle changes from sending a client packet
                // every 5 ticks.
                if (id != blockEntity.targetId
                    || Math.abs(wantYaw - blockEntity.targetYaw) > 0.5
                    || Math.abs(wantPitch - blockEntity.targetPitch) > 0.5) {
                    blockEntity.targetId = id;
                    blockEntity.targetYaw = wantYaw;
                    blockEntity.targetPitch = wantPitch;
                    blockEntity.setChanged();
                    world.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
                }
            }
        }

        // Moves 12% of the shortest wrapped difference, capped at 3 degrees per tick. Example:
        // from 170 toward -170 the difference is 20, so the step is 2.4. Pitch has no cap.
        final float yawStep = Mth.wrapDegrees(blockEntity.targetYaw - blockEntity.yaw) * .12F;
        blockEntity.yaw += Mth.clamp(yawStep, -3, 3);
        blockEntity.pitch += (blockEntity.targetPitch - blockEntity.pitch) * .12F;
        final var entity = world.getEntity(blockEntity.targetId);
        // When no entity resolves, the head looks at a point 12 blocks ahead of its rest eye along
        // its facing.
        final var wanted = entity == null ? blockEntity.restEye().add(
            Vec3.directionFromRotation(0, state.getValue(CeilingNpcBlock.FACING).toYRot()).scale(12)) : entity.getEyePosition();

        // Seeds the smoothed point on the first tick so it doesn't sweep in from nowhere.
        if (blockEntity.smoothedTarget == null) blockEntity.smoothedTarget = wanted;
        blockEntity.previousTarget = blockEntity.smoothedTarget;
        // Closes 18% of the remaining gap each tick.
        blockEntity.smoothedTarget = blockEntity.smoothedTarget.lerp(wanted, .18);
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inventory) {
        tag.putFloat("LookYaw", targetYaw);
        tag.putFloat("LookPitch", targetPitch);
        tag.putInt("TargetId", targetId);
        tag.putInt("VoiceDelay", voiceDelay);
        tag.putInt("LastVoice", lastVoice);
    }

    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inventory) {
        // Clamps loaded angles to ±180 yaw and ±40 pitch, and replaces NaN or infinity with 0.
        targetYaw = finite(tag.getFloat("LookYaw"), 180);
        targetPitch = finite(tag.getFloat("LookPitch"), 40);
        targetId = tag.contains("TargetId") ? tag.getInt("TargetId") : -1;
        // Clamped to 0 to 2400 ticks; a missing value falls back to the initial 80.
        voiceDelay = tag.contains("VoiceDelay")
            ? Mth.clamp(tag.getInt("VoiceDelay"), 0, 2400) : 80;
        lastVoice = tag.contains("LastVoice") ? tag.getInt("LastVoice") : -1;
    }

    private static float finite(final float value, final float limit) {
        return Float.isFinite(value) ? Mth.clamp(value, -limit, limit) : 0;
    }

    @Override
    public ClientboundBlockEntityDataPacket toUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Inflated by 2 blocks so the model is still drawn when it reaches past the block's
        // bounds.
        return CeilingNpcBlock.bounds(worldPosition).inflate(2);
    }

    @Override
    public Packet getUpdatePacket() {
        return toUpdatePacket();
    }

}
