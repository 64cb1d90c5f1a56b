/*
 * Stores and reads per-stack gun state as item data: a random identity and a selection for each of
 * two tanks, where the boolean chooses the right or left tank. Every mutation reads the data,
 * edits it through TagTankSettings, then writes it back with GameVersion.setItemData. The item's
 * own clicks do no firing. Left click never breaks blocks, right click in the air only consumes
 * the input, and right click on a portal pedestal is handed to that block.
 */
package net.draviria.justifylasers.loader.forge.item;

import java.util.UUID;

import net.draviria.justifylasers.loader.forge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.forge.gel.GelKind;
import net.draviria.justifylasers.loader.forge.gel.TagTankSettings;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TagGunItem extends Item {
    public static final int FIRE_INTERVAL_TICKS = 2;
    public static final double BLOB_SPEED = 1.15;
    public static final float BLOB_RADIUS = 0.26f;

    public TagGunItem(Properties settings) {
        super(settings);
    }

    public static GelKind kind(ItemStack stack, boolean right) {
        return TagTankSettings.kind(GameVersion.itemData(stack), right);
    }

    /**
     * Returns null until initialize has stored an identity, so callers must handle a stack that
     * was never initialized.
     */
    public static UUID identity(ItemStack stack) {
        CompoundTag data = GameVersion.itemData(stack);
        return data.hasUUID("TagIdentity") ? data.getUUID("TagIdentity") : null;
    }

    /** Assigns a stable identity once and normalizes both tank selections. */
    public static UUID initialize(ItemStack stack) {
        CompoundTag data = GameVersion.itemData(stack);
        // The identity is created only when absent, so repeated calls return the same UUID.
        if (!data.hasUUID("TagIdentity")) data.putUUID("TagIdentity", UUID.randomUUID());
        // Re-selecting each tank with the ordinal of its current kind writes that kind back in the
        // form select accepts. Both tanks end up with a stored selection even if they had none.
        TagTankSettings.select(data, false, TagTankSettings.kind(data, false).ordinal());
        TagTankSettings.select(data, true, TagTankSettings.kind(data, true).ordinal());
        GameVersion.setItemData(stack, data);
        return data.getUUID("TagIdentity");
    }

    public static boolean select(ItemStack stack, boolean right, int selection) {
        // Stacks of other items are refused before their data is touched.
        if (!(stack.getItem() instanceof TagGunItem)) return false;
        CompoundTag data = GameVersion.itemData(stack);
        // Data is written back only when the selection is accepted, so a rejected index leaves the
        // stack unchanged.
        if (!TagTankSettings.select(data, right, selection)) return false;
        GameVersion.setItemData(stack, data);
        return true;
    }

    /** Keeps the primary click from breaking blocks. */
    @Override
    public boolean canAttackBlock(BlockState state, Level world, BlockPos pos, Player player) {
        return false;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Any block other than a pedestal, or a click with no player, still returns CONSUME, so
        // the click is swallowed rather than passed on.
        if (context.getPlayer() == null || !(context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof PortalPedestalBlock pedestal)) return InteractionResult.CONSUME;
        return pedestal.interact(context.getLevel(), context.getClickedPos(), context.getPlayer(), context.getHand());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        // Only consumes the click; nothing is done here.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }
}
