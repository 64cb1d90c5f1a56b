/*
 * Links a faith plate to a landing spot with two clicks of the held item. A click on a faith plate
 * block stores that plate's origin position and dimension in the item's data. A later click on
 * another block asks the plate's block entity to aim at the block just outside the clicked face.
 * The stored selection is then cleared. The client only reports success, and every write happens
 * on the server.
 */
package net.draviria.justifylasers.faith;

import net.draviria.justifylasers.block.FaithPlateBlock;
import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class FaithTargeting {
    public static InteractionResult use(UseOnContext c) {
        Level w = c.getLevel(); Player p = c.getPlayer(); BlockPos pos = c.getClickedPos();
        BlockState state = w.getBlockState(pos); CompoundTag data = GameVersion.itemData(c.getItemInHand());
        // PASS is returned when the click is neither on a plate nor with a stored selection, so
        // other handlers can still act on the click.
        boolean plate = state.getBlock() instanceof FaithPlateBlock; if (!plate && !data.contains("FaithPlate")) return InteractionResult.PASS;
        if (p == null || !p.isAlive() || p.isSpectator() || !p.mayBuild() || !w.mayInteract(p, pos)) return InteractionResult.FAIL;
        // The client stops here with SUCCESS, so the item data and the plate are changed only by
        // the server.
        if (w.isClientSide()) return InteractionResult.SUCCESS;
        if (plate) {
            // The position is stored as a packed long, with the dimension id beside it, so that a
            // click in a different dimension can be rejected later.
            data.putLong("FaithPlate", FaithPlateBlock.origin(pos, state).asLong()); data.putString("FaithDimension", w.dimension().identifier().toString());
            GameVersion.setItemData(c.getItemInHand(), data); p.sendOverlayMessage(Component.translatable("message.justify_portal_gun.faith.select")); return InteractionResult.SUCCESS;
        }
        // The key is present here, because the check above lets non-plate clicks through only with
        // a stored selection. The target is the neighbour on the clicked side: clicking the top of
        // a block at (5,64,5) targets (5,65,5).
        BlockPos root = BlockPos.of(data.getLongOr("FaithPlate", 0L)); BlockPos target = pos.relative(c.getClickedFace());
        // Any failed check leaves the stored selection in place, so the player can retry with
        // another face.
        if (!data.getStringOr("FaithDimension", "").equals(w.dimension().identifier().toString()) || !w.hasChunkAt(root) || !w.mayInteract(p, root)
                || !(w.getBlockEntity(root) instanceof FaithPlateBlockEntity source) || !source.target(target, c.getClickedFace())) {
            p.sendOverlayMessage(Component.translatable("message.justify_portal_gun.faith.invalid")); return InteractionResult.FAIL;
        }
        // The selection is cleared only after the plate accepts the target. The inventory is then
        // marked changed so the edited item data is kept.
        data.remove("FaithPlate"); data.remove("FaithDimension"); GameVersion.setItemData(c.getItemInHand(), data); p.getInventory().setChanged();
        p.sendOverlayMessage(Component.translatable("message.justify_portal_gun.faith.target", target.getX(), target.getY(), target.getZ())); return InteractionResult.SUCCESS;
    }

    private FaithTargeting() {}
}
