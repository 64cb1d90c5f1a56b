/*
 * Drives a ceiling-mounted character block that watches the nearest player and sometimes speaks.
 * Every 5 ticks the server picks the closest living non-spectator player within 24 blocks of a
 * computed eye point. It turns that player's direction into yaw and pitch relative to the block's
 * facing, then saves and syncs only these targets, the target id and the voice timers. Each tick,
 * on both sides, the shown angles and a smoothed look-at point ease toward the targets, and the
 * previous values are kept so the delta getters can interpolate between ticks. The server also
 * refreshes the block's parts and breaks the block once its ceiling support is gone.
 */
package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.block.CeilingNpcBlock;
import net.draviria.justifylasers.npc.PersonalityVoices;
import net.draviria.justifylasers.platform.InventoryNbt;
import net.draviria.justifylasers.platform.LaserBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CeilingNpcBlockEntity extends LaserBlockEntity {
    /**
     * Current and previous-tick angles in degrees, used for render interpolation; only the target
     * angles below are saved or synced.
     */
    private float yaw;
    private float pitch;
    private float oldYaw;
    private float oldPitch;
    private float targetYaw;
    private float targetPitch;

    /**
     * Ticks left until the next voice line may play, counted down once per server tick.
     */
    private int voiceDelay = 80;
    private int lastVoice = -1;
    /**
     * Entity id of the watched player, or -1 when none was chosen.
     */
    private int targetId = -1;
    /**
     * Not saved, so the first server tick after loading always refreshes the parts.
     */
    private boolean geometryReady;
    /**
     * Both stay null until the first tick, which is when target(delta) stops returning null.
     */
    private Vec3 previousTarget;
    private Vec3 smoothedTarget;

    public CeilingNpcBlockEntity(BlockPos pos, BlockState state) {
        super(ModPortals.CEILING_NPC_ENTITY, pos, state);
    }

    public boolean wheatley() {
        return ((CeilingNpcBlock) getBlockState().getBlock()).wheatley;
    }

    public float yaw(float delta) {
        return Mth.lerp(delta, oldYaw, yaw);
    }

    public float pitch(float delta) {
        return Mth.lerp(delta, oldPitch, pitch);
    }

    public Vec3 target(float delta) {
        return smoothedTarget == null ? null : previousTarget.lerp(smoothedTarget, delta);
    }

    private Vec3 restEye() {
        // Fixed eye offsets in model space, picked by the wheatley flag.
        Vec3 eye = wheatley() ? new Vec3(0.5, -4.677866, 1.277347) : new Vec3(0.476329, -4.909174, 1.392763);
        double scale = ((CeilingNpcBlock) getBlockState().getBlock()).modelScale();
        // The point (0.5, 1, 0.5) is the pivot for scaling and rotation; for example, that point
        // maps to (x+0.5, y+1, z+0.5) for any scale or facing.
        return eye.subtract(0.5, 1, 0.5).scale(scale).add(0, 1, 0)
                .yRot((float) Math.toRadians(-getBlockState().getValue(CeilingNpcBlock.FACING).toYRot()))
                .add(worldPosition.getX() + 0.5, worldPosition.getY(), worldPosition.getZ() + 0.5);
    }

    public static void tick(final Level world, final BlockPos pos, final BlockState state, final CeilingNpcBlockEntity be) {
        be.oldYaw = be.yaw;
        be.oldPitch = be.pitch;
        if (!world.isClientSide()) {
            // Adding pos.asLong staggers blocks onto different ticks of the 40-tick cycle, and
            // floorMod keeps negative sums in range.
            if (!be.geometryReady || Math.floorMod(world.getGameTime() + pos.asLong(), 40) == 0) {
                ((CeilingNpcBlock) state.getBlock()).refreshParts(world, pos, state);
                be.geometryReady = true;
            }
            // When no sturdy downward face remains above, the block breaks with drops, and return
            // skips the easing for this tick.
            if (world.getGameTime() % 20 == 0 && !world.getBlockState(pos.above()).isFaceSturdy(world, pos.above(), Direction.DOWN)) {
                world.destroyBlock(pos, true);
                return;
            }
            if (be.voiceDelay > 0) be.voiceDelay--;
            if (world.getGameTime() % 5 == 0) {
                Vec3 eye = be.restEye();
                Player best = null;
                // Squared range of 24 blocks; a player at exactly 24 is not chosen.
                double bestDistance = 24 * 24;
                for (Player player : world.players()) {
                    double distance = player.distanceToSqr(eye);
                    if (player.isAlive() && !player.isSpectator() && distance < bestDistance) {
                        best = player;
                        bestDistance = distance;
                    }
                }
                float yaw = 0;
                float pitch = 0;
                if (best != null) {
                    Vec3 delta = best.getEyePosition().subtract(eye);
                    double horizontal = Math.atan2(delta.x, delta.z);
                    double facing = Math.toRadians(state.getValue(CeilingNpcBlock.FACING).toYRot());
                    yaw = Mth.wrapDegrees((float) Math.toDegrees(horizontal + facing));
                    // A negative angle looks up, and the result is clamped to ±40; a player far
                    // above drives it to -40.
                    pitch = Mth.clamp((float) Math.toDegrees(-Math.atan2(delta.y, delta.horizontalDistance())), -40, 40);
                    if (be.voiceDelay == 0) {
                        be.lastVoice = PersonalityVoices.speak(world, eye, be.wheatley(), be.lastVoice);
                        // The wait is the line's own delay plus 240 to 480 ticks, because
                        // nextInt(241) yields 0 to 240.
                        be.voiceDelay = PersonalityVoices.delay(be.wheatley(), be.lastVoice) + 240 + world.getRandom().nextInt(241);
                        be.setChanged();
                    }
                }
                int targetId = best == null ? -1 : best.getId();
                // An update is sent only when the target changes or an angle moves by more than
                // 0.5 degrees.
                if (targetId != be.targetId || Math.abs(yaw - be.targetYaw) > 0.5 || Math.abs(pitch - be.targetPitch) > 0.5) {
                    be.targetId = targetId;
                    be.targetYaw = yaw;
                    be.targetPitch = pitch;
                    be.setChanged();
                    // Send only gameplay intent, never interpolation state, to watchers.
                    world.sendBlockUpdated(pos, state, state, 2);
                }
            }
        }

        // Yaw moves 12% of the wrapped gap, at most 3 degrees a tick, so it turns the short way;
        // from -170 toward 170 the gap is -20 and the step is -2.4.
        float yawDelta = Mth.wrapDegrees(be.targetYaw - be.yaw);
        be.yaw += Mth.clamp(yawDelta * 0.12F, -3, 3);
        be.pitch += (be.targetPitch - be.pitch) * 0.12F;
        // When no entity is found for targetId, the look point is 12 blocks ahead of the rest eye
        // along the facing.
        Entity target = world.getEntity(be.targetId);
        Vec3 desired = target == null
            ? be.restEye().add(Vec3.directionFromRotation(0, state.getValue(CeilingNpcBlock.FACING).toYRot()).scale(12))
            : target.getEyePosition();
        // The first tick seeds the smoothed point so the lerp never starts from null; after that
        // it moves 18% of the way each tick.
        if (be.smoothedTarget == null) be.smoothedTarget = desired;
        be.previousTarget = be.smoothedTarget;
        be.smoothedTarget = be.smoothedTarget.lerp(desired, 0.18);
    }

    @Override
    protected void writeLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
        tag.putFloat("LookYaw", targetYaw);
        tag.putFloat("LookPitch", targetPitch);
        tag.putInt("TargetId", targetId);
        tag.putInt("VoiceDelay", voiceDelay);
        tag.putInt("LastVoice", lastVoice);
    }

    @Override
    protected void readLaserNbt(final CompoundTag tag, final InventoryNbt inv) {
        // Non-finite values become 0; yaw is clamped to ±180, pitch to ±40 and the voice delay to
        // 0 to 2400 ticks.
        targetYaw = finite(tag.getFloatOr("LookYaw", 0), 180);
        targetPitch = finite(tag.getFloatOr("LookPitch", 0), 40);
        targetId = tag.contains("TargetId") ? tag.getIntOr("TargetId", 0) : -1;
        voiceDelay = tag.contains("VoiceDelay") ? Mth.clamp(tag.getIntOr("VoiceDelay", 0), 0, 40 * 60) : 80;
        lastVoice = tag.contains("LastVoice") ? tag.getIntOr("LastVoice", 0) : -1;
    }

    private static float finite(float value, float limit) {
        return Float.isFinite(value) ? Mth.clamp(value, -limit, limit) : 0;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Builds the packet that sendBlockUpdated sends to clients from this entity's data.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public AABB getRenderBoundingBox() {
        // Grows the block's bounds by 2 so the model is still drawn where it reaches past them.
        return CeilingNpcBlock.bounds(worldPosition).inflate(2);
    }
}
