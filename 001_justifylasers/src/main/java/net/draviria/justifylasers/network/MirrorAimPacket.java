/*
 * Asks for a mirror block to be turned to a given yaw and pitch with a laser configurator. On
 * apply it checks the player, the held tool, the target block and the line of sight, then aims the
 * mirror and charges energy.
 */
package net.draviria.justifylasers.network;

import net.draviria.justifylasers.JustifyLasers;
import net.draviria.justifylasers.block.LaserOpticBlock;
import net.draviria.justifylasers.block.entity.LaserOpticBlockEntity;
import net.draviria.justifylasers.item.LaserConfiguratorItem;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * slot is sent as one signed byte, so it decodes in the range -128 to 127.
 */
public record MirrorAimPacket(BlockPos pos, InteractionHand hand, int slot, double yaw, double pitch) {
    public static final Identifier ID = JustifyLasers.id("mirror_aim");

    public MirrorAimPacket(FriendlyByteBuf b) {
        this(b.readBlockPos(), b.readEnum(InteractionHand.class), b.readByte(), b.readDouble(), b.readDouble());
    }

    public void write(FriendlyByteBuf b) {
        b.writeBlockPos(pos);
        b.writeEnum(hand);
        b.writeByte(slot);
        b.writeDouble(yaw);
        b.writeDouble(pitch);
    }

    public void apply(Player player) {
        Level world = player.level();
        // Rejects the request if the player is over 8 blocks from the block centre (squared
        // distance above 64) or either angle is NaN or infinite. It also rejects a slot that
        // differs from the selected hotbar slot for the main hand, or from 40 for the offhand.
        if (!player.isAlive() || player.isSpectator() || !player.mayBuild() || !world.hasChunkAt(pos)
                || !Double.isFinite(yaw) || !Double.isFinite(pitch) || player.distanceToSqr(Vec3.atCenterOf(pos)) > 64.0
                || !world.mayInteract(player, pos)
                || slot != (hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40)) return;
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof LaserConfiguratorItem tool)
                || LaserConfiguratorItem.mode(stack) != 3
                || !player.getAbilities().instabuild && tool.readEnergy(stack) < 20
                || !(world.getBlockEntity(pos) instanceof LaserOpticBlockEntity mirror)
                || !(mirror.kind() == LaserOpticBlock.Kind.MIRROR)) return;

        BlockHitResult hit = world.clip(new ClipContext(player.getEyePosition(), Vec3.atCenterOf(pos),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // The ray from the eye to the block centre may miss entirely or stop at the mirror itself.
        // If it stops at any other block, the request is dropped.
        if (hit.getType() != HitResult.Type.MISS && !hit.getBlockPos().equals(pos)) return;
        // Energy is charged only when aimManually returns true, and only for players without
        // instant-build.
        if (mirror.aimManually(yaw, pitch)) {
            if (!player.getAbilities().instabuild)
                tool.writeEnergy(stack, tool.readEnergy(stack) - 20);
            player.getInventory().setChanged();
        }
    }
}
