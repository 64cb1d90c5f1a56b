/*
 * Turns a vacuum tube block of a fixed TubeKind into a view of its block entity. Its outline and
 * collision come from the entity's shape map at offset zero, and the block model itself is not
 * drawn. Right-clicking finds the assembly controller through TubeAssembly and opens that
 * controller's screen. Neighbor updates are forwarded to the entity's powerChanged. Removal on the
 * server detaches the tube from its assembly before the normal removal runs.
 */
package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.item.VacuumTubeItem;
import net.draviria.justifylasers.platform.LaserBlock;
import net.draviria.justifylasers.platform.Platform;
import net.draviria.justifylasers.registry.ModPortals;
import net.draviria.justifylasers.screen.PortalAuthoringScreenHandler;
import net.draviria.justifylasers.tube.TubeAssembly;
import net.draviria.justifylasers.tube.TubeKind;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class VacuumTubeBlock extends LaserBlock {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * A second direction property stored alongside FACING; the default state pairs SOUTH with UP.
     */
    public static final EnumProperty<Direction> UP = EnumProperty.create("up", Direction.class);

    public final TubeKind kind;

    public VacuumTubeBlock(final BlockBehaviour.Properties properties, final TubeKind kind) {
        // The copy factory captures kind, so every block built from it keeps the same TubeKind.
        super(properties, props -> new VacuumTubeBlock(props, kind));
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(UP, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UP);
    }

    @Override
    public RenderShape getRenderShape(final BlockState state) {
        // INVISIBLE skips normal model rendering, so nothing of the block is drawn by the standard
        // block renderer.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // The outline reuses the collision shape, so the selection box matches what entities
        // collide with.
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // Key BlockPos.ZERO is this block's own cell in the entity's shape map. With no entity, or
        // no entry, the block is empty and can be walked through.
        return level.getBlockEntity(pos) instanceof final VacuumTubeBlockEntity tube ?
                tube.shapes().getOrDefault(BlockPos.ZERO, Shapes.empty()) : Shapes.empty();
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new VacuumTubeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state, final BlockEntityType<T> type) {
        return laserTicker(type, ModPortals.VACUUM_TUBE_ENTITY,
                (level0, pos, state0, be) -> VacuumTubeBlockEntity.tick(level0, pos, state0, be));
    }

    @Override
    protected InteractionResult useLaser(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
        return use(level, pos, player);
    }

    /**
     * Static so that other code can route a click on a tube position through the same checks.
     */
    public static InteractionResult use(final Level level, final BlockPos pos, final Player player) {
        // Holding a tube item lets the item handle placement instead of opening the screen.
        if (player.getMainHandItem().getItem() instanceof VacuumTubeItem)
            return InteractionResult.PASS;
        // The controller may sit at a different position than the clicked tube. A null result
        // means no assembly, so the click passes.
        final VacuumTubeBlockEntity be = TubeAssembly.controller(level, pos);
        if (be == null || !PortalAuthoringScreenHandler.permitted(player)) return InteractionResult.PASS;
        // Permitted players who fail mayInteract still get SUCCESS, but no screen opens.
        if (!level.isClientSide() && level.mayInteract(player, pos)) Platform.openScreen(player, be);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void neighborChanged(final BlockState state, final Level level, final BlockPos pos, final Block source, final Orientation from, final boolean notify) {
        // Every neighbor change, whatever its source, makes the entity re-evaluate power.
        if (level.getBlockEntity(pos) instanceof final VacuumTubeBlockEntity tube) tube.powerChanged();
    }

    @Override
    public void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState next, final boolean moved) {
        // A change that keeps the same block, such as a new FACING or UP value, leaves the
        // assembly intact. Clients never modify it.
        if (state.getBlock() != next.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof final VacuumTubeBlockEntity tube)
            TubeAssembly.remove(tube, false);
        // super runs last so the block entity is still present while TubeAssembly.remove works on
        // it.
        super.onRemove(state, level, pos, next, moved);
    }
}
