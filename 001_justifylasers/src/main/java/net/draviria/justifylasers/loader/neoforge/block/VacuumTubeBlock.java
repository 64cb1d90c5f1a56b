/*
 * Defines a directional tube block that renders nothing itself and takes its outline and collision
 * from its block entity. Use, redstone changes and removal are handed on to the block entity or to
 * TubeAssembly. Use opens the screen of the assembly's controller, and a neighbour change calls
 * powerChanged. Removing the block on the server takes it out of its assembly while its block
 * entity can still be read. Each block keeps the TubeKind it was built with.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import net.draviria.justifylasers.loader.neoforge.block.entity.VacuumTubeBlockEntity;
import net.draviria.justifylasers.loader.neoforge.item.VacuumTubeItem;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.draviria.justifylasers.loader.neoforge.screen.PortalAuthoringScreenHandler;
import net.draviria.justifylasers.loader.neoforge.tube.TubeAssembly;
import net.draviria.justifylasers.loader.neoforge.tube.TubeKind;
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
import org.jetbrains.annotations.Nullable;

public final class VacuumTubeBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /**
     * UP is a second direction stored independently of FACING; it accepts every Direction value
     * and defaults to Direction.UP.
     */
    public static final EnumProperty<Direction> UP = EnumProperty.create("up", Direction.class);

    public final TubeKind kind;

    public VacuumTubeBlock(BlockBehaviour.Properties settings, TubeKind kind) {
        // The lambda given to the superclass builds another block from new properties with the
        // same captured kind.
        super(settings, props -> new VacuumTubeBlock(props, kind));
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH).setValue(UP, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, UP);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision are the same shape, so what the player can target matches what
        // blocks movement.
        return getCollisionShape(state, level, pos, context);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The entry under BlockPos.ZERO in the block entity's shape map is used. With no entry or
        // no block entity the shape is empty, and the block can then be neither targeted nor
        // collided with.
        return level.getBlockEntity(pos) instanceof VacuumTubeBlockEntity tube
                ? tube.shapes().getOrDefault(BlockPos.ZERO, Shapes.empty()) : Shapes.empty();
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new VacuumTubeBlockEntity(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity>
    @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return laserTicker(type, ModPortals.VACUUM_TUBE_ENTITY, (w, p, s, be) ->
                VacuumTubeBlockEntity.tick(w, p, s, (VacuumTubeBlockEntity) be));
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return use(level, pos, player);
    }

    public static InteractionResult use(Level level, BlockPos pos, Player player) {
        // Holding a tube item returns PASS, so the item's own use runs instead of a screen
        // opening.
        if (player.getMainHandItem().getItem() instanceof VacuumTubeItem) return InteractionResult.PASS;
        // The screen opened belongs to whatever controller TubeAssembly returns for this position,
        // not necessarily this block. A missing controller or a player without permission passes.
        var tube = TubeAssembly.controller(level, pos);
        if (tube == null || !PortalAuthoringScreenHandler.permitted(player)) return InteractionResult.PASS;
        // The screen opens only on the server and only if the player may interact here, but
        // SUCCESS is returned on both sides.
        if (!level.isClientSide() && level.mayInteract(player, pos)) Platform.openScreen(player, tube);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation flag, boolean notify) {
        // Every neighbour update is passed on as is; powerChanged is not told which neighbour
        // changed or how.
        if (level.getBlockEntity(pos) instanceof VacuumTubeBlockEntity tube) tube.powerChanged();
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean moved) {
        // Only a real block change counts, so switching between two states of this block keeps the
        // assembly. The call comes before super.onRemove, while the block entity is still in the
        // level.
        if (state.getBlock() != next.getBlock() && !level.isClientSide()
                && level.getBlockEntity(pos) instanceof VacuumTubeBlockEntity tube) TubeAssembly.remove(tube, false);
        super.onRemove(state, level, pos, next, moved);
    }
}
