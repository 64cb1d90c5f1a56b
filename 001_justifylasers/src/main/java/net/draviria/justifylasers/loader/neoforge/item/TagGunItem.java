/*
 * Holds a gun's state in the item data of its stack: an identity stored as a UUID under
 * "TagIdentity", and a gel kind selection for each side that is read and written through
 * TagTankSettings. The static helpers read that data with GameVersion, change it and write it back
 * to the stack. The item breaks no blocks. On a PortalPedestalBlock it hands the use over to the
 * pedestal, and other uses go through ItemInteraction.
 */
package net.draviria.justifylasers.loader.neoforge.item;

import java.util.UUID;

import net.draviria.justifylasers.loader.neoforge.block.PortalPedestalBlock;
import net.draviria.justifylasers.loader.neoforge.gel.GelKind;
import net.draviria.justifylasers.loader.neoforge.gel.TagTankSettings;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.platform.ItemInteraction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class TagGunItem extends Item {
    public static final int FIRE_INTERVAL_TICKS = 2; public static final double BLOB_SPEED = 1.15D; public static final float BLOB_RADIUS = 0.26f;
    public TagGunItem(Item.Properties settings) { super(settings); }
    public static GelKind kind(ItemStack stack, boolean right) { return TagTankSettings.kind(GameVersion.itemData(stack), right); }
    /**
     * Returns null while the stack has no TagIdentity; initialize is what assigns one.
     */
    public static UUID identity(ItemStack stack) { var data = GameVersion.itemData(stack); return data.read("TagIdentity", net.minecraft.core.UUIDUtil.CODEC).isPresent() ? data.read("TagIdentity", net.minecraft.core.UUIDUtil.CODEC).orElseThrow() : null; }
    /**
     * An existing identity is kept, otherwise a random UUID is stored; both sides are then
     * re-selected with the kind read back from the data, and the data is written to the stack
     * before the identity is returned.
     */
    public static UUID initialize(ItemStack stack) { var data = GameVersion.itemData(stack); if (data.read("TagIdentity", net.minecraft.core.UUIDUtil.CODEC).isEmpty()) data.store("TagIdentity", net.minecraft.core.UUIDUtil.CODEC, UUID.randomUUID()); TagTankSettings.select(data, false, TagTankSettings.kind(data, false).ordinal()); TagTankSettings.select(data, true, TagTankSettings.kind(data, true).ordinal()); GameVersion.setItemData(stack, data); return data.read("TagIdentity", net.minecraft.core.UUIDUtil.CODEC).orElseThrow(); }
    /**
     * The stack is left unchanged if it is not a tag gun or if TagTankSettings rejects the
     * selection; data is written back only after a successful select.
     */
    public static boolean select(ItemStack stack, boolean right, int selection) { if (!(stack.getItem() instanceof TagGunItem)) return false; var data = GameVersion.itemData(stack); if (!TagTankSettings.select(data, right, selection)) return false; GameVersion.setItemData(stack, data); return true; }
    /**
     * Returns false whatever the block, state or miner.
     */
    public boolean canDestroyBlock(ItemStack stack, BlockState state, Level world, BlockPos pos, LivingEntity miner) { return false; }
    /**
     * With a player present, clicking a PortalPedestalBlock passes the interaction to that
     * pedestal; any other block click returns CONSUME and does nothing else.
     */
    @Override
    public InteractionResult useOn(UseOnContext context) { return context.getPlayer() != null && context.getLevel().getBlockState(context.getClickedPos()).getBlock() instanceof PortalPedestalBlock pedestal ? pedestal.interact(context.getLevel(), context.getClickedPos(), context.getPlayer(), context.getHand()) : InteractionResult.CONSUME; }
    @Override
    public InteractionResult use(Level world, Player user, InteractionHand hand) { return ItemInteraction.consume(user.getItemInHand(hand)); }
}
