/*
 * Drives a ceiling-mounted figure that turns to watch and talk to the nearest player. On the
 * server, tick refreshes the block's parts, breaks the block if the block above stops holding it,
 * picks a player every five ticks, and pushes new look targets to clients with a block update.
 * Both sides then ease the angles and a smoothed look point toward those targets. Last tick's
 * values are kept so the getters can interpolate by partial tick.
 */
package net.draviria.justifylasers.loader.neoforge.block.entity;

import net.draviria.justifylasers.loader.neoforge.block.CeilingNpcBlock;
import net.draviria.justifylasers.loader.neoforge.npc.PersonalityVoices;
import net.draviria.justifylasers.loader.neoforge.platform.InventoryNbt;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CeilingNpcBlockEntity extends LaserBlockEntity {
    /**
     * Degrees, with yaw relative to the block's facing. The target pair is set by the server and
     * saved, and yaw and pitch chase it each tick.
     */
    private float targetYaw, targetPitch, yaw, pitch, oldYaw, oldPitch;
    /**
     * voiceDelay counts ticks until another line may play. lastVoice and targetId use -1 for none,
     * and targetId holds the watched player's entity id.
     */
    private int voiceDelay = 80, lastVoice = -1, targetId = -1;
    private boolean geometryReady;
    private Vec3 previousTarget, smoothedTarget;

    public CeilingNpcBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.CEILING_NPC_ENTITY, pos, state);
    }

    public boolean wheatley() {
        return ((CeilingNpcBlock) getBlockState().getBlock()).wheatley;
    }

    public float yaw(float partialTick) {
        return Mth.lerp(partialTick, oldYaw, yaw);
    }

    public float pitch(float partialTick) {
        return Mth.lerp(partialTick, oldPitch, pitch);
    }

    public Vec3 target(float partialTick) {
        return smoothedTarget == null ? null : previousTarget.lerp(smoothedTarget, partialTick);
    }

    // Eye position in model space, scaled and rotated to the block's facing, then moved to world space.
    private Vec3 restEye() {
        Vec3 eye = wheatley() ? new Vec3(0.5, -4.677866, 1.277347) : new Vec3(0.476329, -4.909174, 1.392763);
        double scale = ((CeilingNpcBlock) getBlockState().getBlock()).modelScale();
        return eye.subtract(0.5, 1, 0.5).scale(scale).add(0, 1, 0)
            .yRot((float) Math.toRadians(-getBlockState().getValue(CeilingNpcBlock.FACING).toYRot()))
            .add(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CeilingNpcBlockEntity self) {
        self.oldYaw = self.yaw;
        self.oldPitch = self.pitch;
        if (!level.isClientSide()) {
            // Runs on the first server tick and then every 40 ticks; adding the packed position
            // staggers blocks onto different ticks.
            if (!self.geometryReady || Math.floorMod(level.getGameTime() + pos.asLong(), 40) == 0) {
                ((CeilingNpcBlock) state.getBlock()).refreshParts(level, pos, state);
                self.geometryReady = true;
            }
            // Once a second: if the block above has no sturdy downward face, this block breaks
            // with drops and the rest of the tick is skipped.
            if (level.getGameTime() % 20 == 0 && !level.getBlockState(pos.above()).isFaceSturdy(level, pos.above(), Direction.DOWN)) {
                level.destroyBlock(pos, true);
                return;
            }
            if (self.voiceDelay > 0) self.voiceDelay--;
            if (level.getGameTime() % 5 == 0) {
                Vec3 eye = self.restEye();
                Player closest = null;
                double best = 24 * 24;
                for (Player player : level.players()) {
                    double distance = player.distanceToSqr(eye);
                    if (player.isAlive() && !player.isSpectator() && distance < best) {
                        closest = player;
                        best = distance;
                    }
                }
                float yaw = 0;
                float pitch = 0;
                if (closest != null) {
                    Vec3 delta = closest.getEyePosition().subtract(eye);
                    double horizontal = Math.atan2(delta.x, delta.z);
                    double forward = Math.toRadians(state.getValue(CeilingNpcBlock.FACING).toYRot());
                    // Adding the facing's yaw makes the angle relative to the front. Example:
                    // facing north (180°) with the player due north, atan2(0, -1) is 180°, and 360
                    // wraps to 0, so the head looks straight ahead.
                    yaw = Mth.wrapDegrees((float) Math.toDegrees(horizontal + forward));
                    pitch = Mth.clamp((float) Math.toDegrees(-Math.atan2(delta.y, delta.horizontalDistance())), -40, 40);
                    if (self.voiceDelay == 0) {
                        self.lastVoice = PersonalityVoices.speak(level, eye, self.wheatley(), self.lastVoice);
                        // The next line waits for the delay of the line just played plus 240 to
                        // 480 random ticks.
                        self.voiceDelay = PersonalityVoices.delay(self.wheatley(), self.lastVoice) + 240 + level.getRandom().nextInt(241);
                        self.setChanged();
                    }
                }
                int id = closest == null ? -1 : closest.getId();
                // Updates only when the player changes or an angle moves more than half a degree,
                // so small jitter stays off the network.
                if (id != self.targetId || Math.abs(yaw - self.targetYaw) > .5 || Math.abs(pitch - self.targetPitch) > .5) {
                    self.targetId = id;
                    self.targetYaw = yaw;
                    self.targetPitch = pitch;
                    self.setChanged();
                    level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
                }
            }
        }

        // Closes 12% of the gap the short way round, at most 3° a tick: a 90° gap turns by 3° a
        // tick at first, and a 10° gap by 1.2°. Pitch below has no cap.
        float deltaYaw = Mth.wrapDegrees(self.targetYaw - self.yaw) * .12f;
        self.yaw += Mth.clamp(deltaYaw, -3, 3);
        self.pitch += (self.targetPitch - self.pitch) * .12f;

        Entity target = level.getEntity(self.targetId);
        // With no target entity, looks at a point 12 blocks ahead of the rest eye along the
        // facing.
        Vec3 wanted = target == null
            ? self.restEye().add(Vec3.directionFromRotation(0, state.getValue(CeilingNpcBlock.FACING).toYRot()).scale(12))
            : target.getEyePosition();
        if (self.smoothedTarget == null) self.smoothedTarget = wanted;
        self.previousTarget = self.smoothedTarget;
        // Each tick closes 18% of the gap; previousTarget keeps the last value for interpolation.
        self.smoothedTarget = self.smoothedTarget.lerp(wanted, .18);
    }

    @Override
    protected void writeLaserNbt(CompoundTag tag, InventoryNbt inv) {
        tag.putFloat("LookYaw", targetYaw);
        tag.putFloat("LookPitch", targetPitch);
        tag.putInt("TargetId", targetId);
        tag.putInt("VoiceDelay", voiceDelay);
        tag.putInt("LastVoice", lastVoice);
    }

    @Override
    protected void readLaserNbt(CompoundTag tag, InventoryNbt inv) {
        // Non-finite angles become 0 and others are clamped to ±180 and ±40. Missing ids fall back
        // to -1 and a missing voice delay to 80, and stored delays are capped at 2400.
        targetYaw = finite(tag.getFloatOr("LookYaw", 0), 180);
        targetPitch = finite(tag.getFloatOr("LookPitch", 0), 40);
        targetId = tag.contains("TargetId") ? tag.getIntOr("TargetId", 0) : -1;
        voiceDelay = tag.contains("VoiceDelay") ? Mth.clamp(tag.getIntOr("VoiceDelay", 0), 0, 2400) : 80;
        lastVoice = tag.contains("LastVoice") ? tag.getIntOr("LastVoice", 0) : -1;
    }

    private static float finite(float value, float limit) {
        return Float.isFinite(value) ? Mth.clamp(value, -limit, limit) : 0;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public AABB getRenderBoundingBox() {
        // Widens the culling box by two blocks on every side.
        return CeilingNpcBlock.bounds(worldPosition).inflate(2);
    }
}
