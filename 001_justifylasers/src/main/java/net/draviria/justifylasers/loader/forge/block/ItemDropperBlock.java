/*
 * Defines a multi-cell item dropper built on SquareEmitterBlock whose origin part (PART 0) holds
 * an ItemDropperBlockEntity. On the server the entity is ticked and gets placed() after placement.
 * On removal its deliveries are forgotten and its slot-0 stack is dropped as an item. Using any
 * part opens the origin's screen for creative players.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.ItemDropperBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class ItemDropperBlock extends SquareEmitterBlock {
    public ItemDropperBlock(BlockBehaviour.Properties settings) {
        this(settings, 2);
    }

    public ItemDropperBlock(BlockBehaviour.Properties settings, int size) {
        // The last argument scales with size: size 2 gives 1.78.
        super(settings, s -> new ItemDropperBlock(s, size), size, 0.89 * size);
    }

    /** World position of cell {@code p} in a 2x2x2 block rooted at {@code root}, stepping across, up, then along {@code face}. */
    public static BlockPos cell(BlockPos root, Direction face, int p) {
        return root.relative(across(face), p % 2)
                .relative(up(face), (p / 2) % 2)
                .relative(face, p / 4);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker. On the server the lambda casts the entity to
        // ItemDropperBlockEntity before calling its static tick.
        return level.isClientSide ? null : laserTicker(type, ModPortals.ITEM_DROPPER_ENTITY,
                (l, p, s, be) -> ItemDropperBlockEntity.tick(l, p, s, (ItemDropperBlockEntity) be));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(PART) == 0 ? new ItemDropperBlockEntity(pos, state) : null;
    }

    @Override
    public void setPlacedBy(Level world, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(world, pos, state, placer, stack);
        // Only the origin's entity is notified, and only on the server.
        if (!world.isClientSide && state.getValue(PART) == 0
                && world.getBlockEntity(pos) instanceof ItemDropperBlockEntity be) {
            be.placed();
        }
    }

    @Override
    public void onRemove(BlockState state, Level world, BlockPos pos, BlockState newState, boolean moved) {
        // Runs before super.onRemove, and only on the server, for the origin part, when the block
        // really changes. Slot 0 is removed without an update, and a non-empty stack is dropped at
        // the block centre.
        if (!world.isClientSide && state.getBlock() != newState.getBlock() && state.getValue(PART) == 0
                && world.getBlockEntity(pos) instanceof ItemDropperBlockEntity be) {
            ItemStack template = be.removeItemNoUpdate(0);
            be.forgetDeliveries();
            if (!template.isEmpty()) {
                Containers.dropItemStack(world, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, template);
            }
        }
        super.onRemove(state, world, pos, newState, moved);
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Same pattern as the funnel: SUCCESS whenever the origin entity exists, the screen is
        // opened only on the server for creative players with build and interact rights, and PASS
        // otherwise.
        if (level.getBlockEntity(origin(pos, state)) instanceof ItemDropperBlockEntity be) {
            if (!level.isClientSide) {
                if (player.getAbilities().instabuild && player.mayBuild() && level.mayInteract(player, be.getBlockPos())) {
                    Platform.openScreen(player, be);
                }
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
