/*
 * Defines a pedestal block that holds at most one portal gun in its block entity. Clicks arrive
 * through useLaser and go to interact. Sneaking takes the gun out. A player who is not sneaking
 * and holds an accepted item puts one in. An empty-handed creative player opens the pedestal's
 * screen. All changes happen on the server. The block entity ticks only there, and breaking the
 * block drops the stored gun above it.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortalPedestalBlock extends LaserBlock {
    public PortalPedestalBlock(BlockBehaviour.Properties settings) {
        super(settings, PortalPedestalBlock::new);
        registerDefaultState(getStateDefinition().any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The pedestal takes the placer's horizontal facing, so it points the same way the player
        // was looking.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        var base = Block.box(2, 0, 2, 14, 3, 14);
        // The column runs from 3 to 19.2 pixels, so the outline reaches 0.2 of a block above the
        // block's own space.
        var column = Block.box(4, 3, 4, 12, 19.2, 12);
        return Shapes.or(base, column);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PortalPedestalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null on the client means no ticker there; only the server runs
        // PortalPedestalBlockEntity.tick.
        return level.isClientSide()
                ? null
                : laserTicker(type, ModPortals.PEDESTAL_ENTITY,
                        (tickLevel, tickPos, tickState, entity) -> PortalPedestalBlockEntity.tick(tickLevel, tickPos,
                                tickState, (PortalPedestalBlockEntity) entity));
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return interact(level, pos, player, InteractionHand.MAIN_HAND);
    }

    public InteractionResult interact(Level level, BlockPos pos, Player player, InteractionHand hand) {
        if (!(level.getBlockEntity(pos) instanceof PortalPedestalBlockEntity pedestal)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // This covers an empty main hand, no sneaking, an empty pedestal and an accepted off-hand
        // item. The whole decision is then retried with the off hand, so a gun can be placed from
        // it. The recursion stops because the off-hand call fails the MAIN_HAND test.
        if (hand == InteractionHand.MAIN_HAND && held.isEmpty() && !player.isShiftKeyDown()
                && pedestal.gun().isEmpty() && PortalPedestalBlockEntity.accepts(player.getOffhandItem())) {
            return interact(level, pos, player, InteractionHand.OFF_HAND);
        }
        // At most one action runs, chosen in the order take, insert, menu. For example, a sneaking
        // player at an empty pedestal matches none of them and gets PASS.
        boolean take = player.isShiftKeyDown() && !pedestal.gun().isEmpty();
        boolean insert = !player.isShiftKeyDown() && PortalPedestalBlockEntity.accepts(held) && pedestal.gun().isEmpty();
        boolean menu = !player.isShiftKeyDown() && held.isEmpty();
        if (!take && !insert && !menu) {
            return InteractionResult.PASS;
        }
        // On the client this only reports SUCCESS. A server-side player without build rights or
        // permission at pos also gets SUCCESS with nothing changed.
        if (!level.isClientSide() && player.mayBuild() && level.mayInteract(player, pos)) {
            if (take) {
                ItemStack gun = pedestal.removeGun();
                // An empty hand receives the gun directly. Otherwise it goes into the inventory,
                // or is dropped at the player when the inventory cannot take it.
                if (held.isEmpty()) {
                    player.setItemInHand(hand, gun);
                } else if (!player.getInventory().add(gun)) {
                    player.drop(gun, false);
                }
            } else if (insert) {
                // split(1) moves exactly one item out of the held stack and leaves the rest in
                // hand.
                pedestal.insertGun(held.split(1), player.getUUID());
            } else if (player.getAbilities().instabuild) {
                Platform.openScreen(player, pedestal);
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // The gun drops only on the server and only when the block is replaced by a different
        // block, not on a state change. It lands centred one block up, before super.onRemove runs,
        // while the block entity can still be read.
        if (state.getBlock() != next.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof PortalPedestalBlockEntity pedestal) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, pedestal.removeGun());
        }
        super.onRemove(state, level, pos, next, moved);
    }
}
