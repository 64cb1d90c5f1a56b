/*
 * Holds at most one portal gun on a pedestal and lets players insert, take or inspect it by hand.
 * Clicks reach interact through useLaser, and interact chooses between taking, inserting or
 * opening the pedestal's screen. Ticking runs only on the server through
 * PortalPedestalBlockEntity.tick. The gun lives in the block entity, so onRemove pulls it out and
 * drops it before the block goes away.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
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
        // Placement replaces this NORTH default with the player's horizontal direction.
        registerDefaultState(getStateDefinition().any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline, in pixels, is a 12×12 base plate 3 high plus an 8×8 column reaching 19.2,
        // so it rises above its own block.
        return Shapes.or(Block.box(2, 0, 2, 14, 3, 14), Block.box(4, 3, 4, 12, 19.2, 12));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PortalPedestalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning no ticker on the client means the pedestal only ticks on the server.
        if (level.isClientSide()) {
            return null;
        }

        return laserTicker(type, ModPortals.PEDESTAL_ENTITY, (l, p, s, blockEntity) -> PortalPedestalBlockEntity.tick(l, p, s, blockEntity));
    }

    @Override
    protected InteractionResult useLaser(
            BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        return interact(level, pos, player, InteractionHand.MAIN_HAND);
    }

    public InteractionResult interact(Level level, BlockPos pos, Player player, InteractionHand hand) {
        if (!(level.getBlockEntity(pos) instanceof PortalPedestalBlockEntity pedestal)) {
            return InteractionResult.PASS;
        }

        ItemStack held = player.getItemInHand(hand);
        // An empty main hand, an empty pedestal and an acceptable gun in the off hand make this a
        // retry as an off-hand click, so a gun can be inserted from either hand. The retry happens
        // at most once because the second call uses OFF_HAND.
        if (hand == InteractionHand.MAIN_HAND && held.isEmpty() && !player.isShiftKeyDown()
                && pedestal.gun().isEmpty() && PortalPedestalBlockEntity.accepts(player.getOffhandItem())) {
            return interact(level, pos, player, InteractionHand.OFF_HAND);
        }

        // Sneaking takes the gun. Without sneaking, an accepted item goes into an empty pedestal,
        // and an empty hand asks for the menu. Any other mix, such as a non-gun item while
        // standing, passes the click on.
        boolean take = player.isShiftKeyDown() && !pedestal.gun().isEmpty();
        boolean insert = !player.isShiftKeyDown() && PortalPedestalBlockEntity.accepts(held) && pedestal.gun().isEmpty();
        boolean menu = !player.isShiftKeyDown() && held.isEmpty();
        if (!take && !insert && !menu) {
            return InteractionResult.PASS;
        }
        // The client, and players without build or interact rights here, get SUCCESS with no
        // change: the click is consumed, but nothing is altered.
        if (level.isClientSide() || !player.mayBuild() || !level.mayInteract(player, pos)) {
            return InteractionResult.SUCCESS;
        }

        if (take) {
            ItemStack gun = pedestal.removeGun();
            // An empty hand receives the gun directly. Otherwise it goes to the inventory, and it
            // is dropped at the player only if the inventory refuses it.
            if (held.isEmpty()) {
                player.setItemInHand(hand, gun);
            } else if (!player.getInventory().add(gun)) {
                player.drop(gun, false);
            }
        } else if (insert) {
            // split(1) moves one item out of the held stack, so the player's stack shrinks by one.
            pedestal.insertGun(held.split(1), player.getUUID());
        } else if (player.getAbilities().instabuild) {
            Platform.openScreen(player, pedestal);
        }

        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Only a real block change on the server drops the gun, half a block above the centre of
        // the top face.
        if (state.getBlock() != next.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof PortalPedestalBlockEntity pedestal) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, pedestal.removeGun());
        }
        super.onRemove(state, level, pos, next, moved);
    }
}
