/*
 * Holds a single item accepted by PortalPedestalBlockEntity. A click takes that item, inserts one,
 * or opens the pedestal screen, chosen by sneak state and the contents of each hand. useLaser
 * passes to interact with the main hand, and interact may call itself once with the off hand.
 * Changes happen only on the server, the entity ticks only there, and breaking the block drops the
 * held item.
 */
package net.draviria.justifylasers.loader.forge.block;

import net.draviria.justifylasers.loader.forge.block.entity.PortalPedestalBlockEntity;
import net.draviria.justifylasers.loader.forge.platform.LaserBlock;
import net.draviria.justifylasers.loader.forge.platform.Platform;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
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

/**
 * Pedestal that holds a single portal gun item.
 */
public final class PortalPedestalBlock extends LaserBlock {
    public PortalPedestalBlock(BlockBehaviour.Properties settings) {
        super(settings, PortalPedestalBlock::new);
        registerDefaultState(getStateDefinition().any()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        // Faces the direction the placer is looking horizontally.
        return defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING,
                c.getHorizontalDirection());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter w, BlockPos p, CollisionContext c) {
        // A foot plate with a column rising slightly above the block.
        return Shapes.or(
                Block.box(2.0, 0.0, 2.0, 14.0, 3.0, 14.0),
                Block.box(4.0, 3.0, 4.0, 12.0, 19.2, 12.0));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
        return new PortalPedestalBlockEntity(p, s);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level w, BlockState s, BlockEntityType<T> type) {
        // There is no ticker on the client. On the server the lambda casts to
        // PortalPedestalBlockEntity, matching the PEDESTAL_ENTITY type given to laserTicker.
        return w.isClientSide ? null
                : laserTicker(type, ModPortals.PEDESTAL_ENTITY,
                        (level, pos, state, blockEntity) ->
                                PortalPedestalBlockEntity.tick(level, pos, state,
                                        (PortalPedestalBlockEntity) blockEntity));
    }

    @Override
    protected InteractionResult useLaser(BlockState s, Level w, BlockPos p, Player player, BlockHitResult hit) {
        return interact(w, p, player, InteractionHand.MAIN_HAND);
    }

    public InteractionResult interact(
            Level w, BlockPos pos, Player player, InteractionHand hand) {
        // Any other block entity, or none at all, yields PASS.
        if (!(w.getBlockEntity(pos) instanceof PortalPedestalBlockEntity pedestal)) {
            return InteractionResult.PASS;
        }
        ItemStack held = player.getItemInHand(hand);
        // On the off-hand call the hand test fails, so this redirect happens at most once per
        // click.
        if (hand == InteractionHand.MAIN_HAND && held.isEmpty() && !player.isShiftKeyDown()
                && pedestal.gun().isEmpty()
                && PortalPedestalBlockEntity.accepts(player.getOffhandItem())) {
            // Empty main hand: load an acceptable item from the off hand instead.
            return interact(w, pos, player, InteractionHand.OFF_HAND);
        }
        // Sneaking can only take. Not sneaking inserts an accepted item into an empty pedestal, or
        // asks for the screen when the hand is empty. For example, not sneaking while holding an
        // item that is not accepted leaves all three false and returns PASS.
        boolean take = player.isShiftKeyDown() && !pedestal.gun().isEmpty();
        boolean insert = !player.isShiftKeyDown()
                && PortalPedestalBlockEntity.accepts(held) && pedestal.gun().isEmpty();
        boolean menu = !player.isShiftKeyDown() && held.isEmpty();
        if (!take && !insert && !menu) {
            return InteractionResult.PASS;
        }
        // Changes are made on the server only.
        if (!w.isClientSide && player.mayBuild() && w.mayInteract(player, pos)) {
            if (take) {
                ItemStack gun = pedestal.removeGun();
                // The taken item goes into the empty clicking hand, otherwise into the inventory,
                // and is dropped at the player if the inventory is full.
                if (held.isEmpty()) {
                    player.setItemInHand(hand, gun);
                } else if (!player.getInventory().add(gun)) {
                    player.drop(gun, false);
                }
            } else if (insert) {
                // split(1) takes one item off the held stack, shrinking the player's stack, and
                // passes the player's UUID along with it.
                pedestal.insertGun(held.split(1), player.getUUID());
            } else if (player.getAbilities().instabuild) {
                // Only creative players open the pedestal's screen.
                Platform.openScreen(player, pedestal);
            }
        }
        // SUCCESS is also returned on the client and when the server changed nothing, such as a
        // survival player clicking with an empty hand.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState s, Level w, BlockPos p, BlockState next, boolean moved) {
        // Only when the block itself is replaced, and only on the server, the held item is dropped
        // at the block's top centre before super.onRemove runs.
        if (s.getBlock() != next.getBlock() && !w.isClientSide
                && w.getBlockEntity(p) instanceof PortalPedestalBlockEntity pedestal) {
            Containers.dropItemStack(w, p.getX() + 0.5,
                    p.getY() + 1, p.getZ() + 0.5, pedestal.removeGun());
        }
        super.onRemove(s, w, p, next, moved);
    }

}
