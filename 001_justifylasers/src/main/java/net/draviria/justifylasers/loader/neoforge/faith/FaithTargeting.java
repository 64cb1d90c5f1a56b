/*
 * Handles using the targeting item on blocks in two steps. Clicking a faith plate records the
 * plate's origin and dimension in the item's data. Clicking any other block afterwards sets that
 * plate's target to the block beside the clicked face and clears the record.
 */
package net.draviria.justifylasers.loader.neoforge.faith;

import net.draviria.justifylasers.loader.neoforge.block.FaithPlateBlock;
import net.draviria.justifylasers.loader.neoforge.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class FaithTargeting {
    public static InteractionResult use(final UseOnContext c) {
        final Level w = c.getLevel();
        final Player p = c.getPlayer();
        final BlockPos pos = c.getClickedPos();
        final BlockState state = w.getBlockState(pos);
        final CompoundTag data = GameVersion.itemData(c.getItemInHand());
        final var plate = state.getBlock() instanceof FaithPlateBlock;
        // Other blocks pass through unless a plate is already recorded on the item.
        if (!plate && !data.contains("FaithPlate")) {
            return InteractionResult.PASS;
        }

        if (p == null || !p.isAlive() || p.isSpectator() || !p.mayBuild() || !w.mayInteract(p, pos)) {
            return InteractionResult.FAIL;
        }

        // The client reports success without changing the item; the server does the work.
        if (w.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        if (plate) {
            // The position from FaithPlateBlock.origin is stored as a packed long, not the clicked
            // position.
            data.putLong("FaithPlate", FaithPlateBlock.origin(pos, state).asLong());
            data.putString("FaithDimension", w.dimension().identifier().toString());
            GameVersion.setItemData(c.getItemInHand(), data);
            p.sendOverlayMessage(Component.translatable("message.justify_portal_gun.faith.select"));
            return InteractionResult.SUCCESS;
        }

        final var root = BlockPos.of(data.getLongOr("FaithPlate", 0L));
        final var target = pos.relative(c.getClickedFace());
        // The stored plate must be in this dimension, loaded, open to this player and still a
        // faith plate block entity, and it must accept the target. On failure the record stays on
        // the item.
        if (!data.getStringOr("FaithDimension", "")
                .equals(w.dimension().identifier().toString())
                || !w.hasChunkAt(root)
                || !w.mayInteract(p, root)
                || !(w.getBlockEntity(root) instanceof FaithPlateBlockEntity be)
                || !be.target(target, c.getClickedFace())) {
            p.sendOverlayMessage(Component.translatable("message.justify_portal_gun.faith.invalid"));
            return InteractionResult.FAIL;
        }

        data.remove("FaithPlate");
        data.remove("FaithDimension");
        GameVersion.setItemData(c.getItemInHand(), data);
        // Marks the inventory changed so the edited item counts as a change.
        p.getInventory().setChanged();
        p.sendOverlayMessage(Component.translatable(
                "message.justify_portal_gun.faith.target",
                target.getX(),
                target.getY(),
                target.getZ()));
        return InteractionResult.SUCCESS;
    }

    private FaithTargeting() {
    }
}
