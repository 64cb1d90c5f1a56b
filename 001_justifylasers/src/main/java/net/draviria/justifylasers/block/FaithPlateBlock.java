/*
 * Places a two-block device: a base cell that owns the FaithPlateBlockEntity and a HEAD cell one
 * step forward, with forward derived from FACING and the mounting face through DeviceMount.
 * Placement checks the head cell, setPlacedBy creates it, origin maps either half back to the
 * base, and onRemove clears the matching partner. Use opens the entity's screen for creative
 * builders, and only the server ticks the entity.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.FaithPlateBlockEntity;
import net.draviria.justifylasers.geometry.DeviceMount;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FaithPlateBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * False on the base cell and true on the forward cell.
     */
    public static final BooleanProperty HEAD = BooleanProperty.create("head");

    public FaithPlateBlock(BlockBehaviour.Properties properties) {
        super(properties, FaithPlateBlock::new);
        this.registerDefaultState(this.getStateDefinition().any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HEAD, false)
                .setValue(DeviceMount.MOUNT, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HEAD, DeviceMount.MOUNT);
    }

    public static Direction forward(BlockState state) {
        // The true forward direction comes from the horizontal FACING combined with the mount.
        return DeviceMount.direction(state.getValue(FACING), DeviceMount.of(state));
    }

    public static BlockPos origin(BlockPos pos, BlockState state) {
        // The head steps back one block against forward; the base is its own origin.
        return state.getValue(HEAD) ? pos.relative(forward(state).getOpposite()) : pos;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face becomes the mount, and DeviceMount combines it with the player's
        // horizontal direction to give FACING.
        Direction mount = context.getClickedFace();
        Direction facing = DeviceMount.facing(mount, context.getHorizontalDirection());
        BlockState placed = this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(DeviceMount.MOUNT, mount);
        BlockPos pos = context.getClickedPos().relative(forward(placed));
        Level level = context.getLevel();
        // The head cell must be loaded, inside build height and the world border, replaceable,
        // open to the player and free of entities against the head state's shape. Any failure
        // returns null, which cancels placement.
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                || !level.getWorldBorder().isWithinBounds(pos)
                || !level.getBlockState(pos).canBeReplaced(context)
                || (context.getPlayer() != null && !level.mayInteract(context.getPlayer(), pos))
                || !level.isUnobstructed(placed.setValue(HEAD, true), pos, CollisionContext.empty())) return null;
        return placed;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity player, ItemStack stack) {
        super.setPlacedBy(level, pos, state, player, stack);
        // Only the server copy of the base creates the head, with the same FACING and mount and
        // flag 3 to notify neighbours and clients.
        if (!level.isClientSide() && !state.getValue(HEAD))
            level.setBlock(pos.relative(forward(state)), state.setValue(HEAD, true), 3);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Both halves use a full cube as their outline.
        return Shapes.block();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the base gets an entity; the head reaches it through origin.
        return state.getValue(HEAD) ? null : new FaithPlateBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so the entity ticks only on the server.
        return level.isClientSide()
                ? null
                : laserTicker(type, ModPortals.FAITH_PLATE_ENTITY, (blockLevel, blockPos, blockState, entity) -> FaithPlateBlockEntity.tick(blockLevel, blockPos, blockState, entity));
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player,
                                          BlockHitResult hit) {
        BlockPos root = origin(pos, state);
        // Requires creative instant build, build permission and interaction rights at the base.
        // Otherwise nothing opens, yet SUCCESS is returned on both sides.
        if (!level.isClientSide() && player.getAbilities().instabuild && player.mayBuild()
                && level.mayInteract(player, root)
                && level.getBlockEntity(root) instanceof FaithPlateBlockEntity be)
            Platform.openScreen(player, be);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        super.onRemove(state, level, pos, next, moved);
        // The superclass runs first; after that, only a real block change on the server goes on to
        // clear the partner.
        if (level.isClientSide() || state.getBlock() == next.getBlock()) return;
        // The partner is one step back from a head and one step forward from a base.
        BlockPos other = pos.relative(state.getValue(HEAD) ? forward(state).getOpposite() : forward(state));
        BlockState otherState = level.getBlockState(other);
        // Only a partner with the same FACING, the same mount and the other HEAD value is cleared,
        // so an adjacent faith plate survives. Clearing it runs this method again, which finds
        // this cell no longer a faith plate and stops.
        if (otherState.is(this) && otherState.getValue(FACING) == state.getValue(FACING)
                && DeviceMount.of(otherState) == DeviceMount.of(state)
                && otherState.getValue(HEAD) != state.getValue(HEAD))
            level.setBlock(other, Blocks.AIR.defaultBlockState(), 3);
    }
}
