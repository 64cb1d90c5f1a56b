/*
 * Keeps per-stack gel gun state: a UUID identity and a gel kind for each of two tanks, chosen by
 * the right flag, all held in the item's data tag. Each writing method reads the tag through
 * GameVersion, edits it through TagTankSettings or directly, and ends with setItemData so the edit
 * is stored on the stack. Using the gun on a portal pedestal hands the click to the pedestal, and
 * it cannot break blocks.
 */
package net.draviria.justifylasers.item;

import java.util.UUID;

import net.draviria.justifylasers.block.PortalPedestalBlock;
import net.draviria.justifylasers.gel.GelKind;
import net.draviria.justifylasers.gel.TagTankSettings;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.platform.ItemInteraction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Gel gun with two selectable tanks. */
public final class TagGunItem extends Item {
    public static final int FIRE_INTERVAL_TICKS = 2;
    public static final double BLOB_SPEED = 1.15;
    public static final float BLOB_RADIUS = .26F;

    public TagGunItem(final Properties settings) { super(settings); }
    /** Returns the gel kind selected for the given tank. */
    public static GelKind kind(final ItemStack stack, final boolean right) {
        return TagTankSettings.kind(GameVersion.itemData(stack), right);
    }

    public static UUID identity(final ItemStack stack) {
        final CompoundTag data = GameVersion.itemData(stack);
        // Returns null when no identity has been stored yet; initialize is the method that creates
        // one.
        return data.read("TagIdentity", UUIDUtil.CODEC).isPresent() ? data.read("TagIdentity", UUIDUtil.CODEC).orElseThrow() : null;
    }

    /**
     * Repeat calls keep the first identity, since a UUID is only generated when none is stored.
     * Both tanks are re-selected with their current kinds' ordinals, writing the resolved kind,
     * which may be a default, explicitly into the tag.
     */
    public static UUID initialize(final ItemStack stack) {
        final CompoundTag data = GameVersion.itemData(stack);
        if (!data.read("TagIdentity", UUIDUtil.CODEC).isPresent())
            data.store("TagIdentity", UUIDUtil.CODEC, UUID.randomUUID());
        TagTankSettings.select(data, false, TagTankSettings.kind(data, false).ordinal());
        TagTankSettings.select(data, true, TagTankSettings.kind(data, true).ordinal());
        GameVersion.setItemData(stack, data);
        return data.read("TagIdentity", UUIDUtil.CODEC).orElseThrow();
    }

    /**
     * Returns false, without writing, for stacks of other items or when TagTankSettings rejects
     * the selection.
     */
    public static boolean select(final ItemStack stack, final boolean right, final int selection) {
        if (!(stack.getItem() instanceof TagGunItem)) return false;
        final CompoundTag data = GameVersion.itemData(stack);
        if (!TagTankSettings.select(data, right, selection)) return false;
        GameVersion.setItemData(stack, data);
        return true;
    }

    @Override
    public boolean canDestroyBlock(final ItemStack stack, final BlockState state, final Level world, final BlockPos pos, final LivingEntity player) { return false; }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        // Needs a player, because the pedestal acts for that player and hand; its result is
        // returned unchanged.
        if (context.getPlayer() != null && context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof PortalPedestalBlock pedestal)
            return pedestal.interact(context.getLevel(), context.getClickedPos(), context.getPlayer(), context.getHand());
        // Every other block reports the click as consumed.
        return InteractionResult.CONSUME;
    }

    /** Consumes the use action without doing anything else here. */
    @Override public InteractionResult use(final Level world, final Player player, final InteractionHand hand) {
        return ItemInteraction.consume(player.getItemInHand(hand));
    }
}
