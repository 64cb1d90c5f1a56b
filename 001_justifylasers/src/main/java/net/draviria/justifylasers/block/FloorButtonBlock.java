/*
 * Implements a square floor button spread over a 2×2 or 3×3 grid of invisible cells, each its own
 * block state tagged with PART and oriented by FACING and the DeviceMount mount face. Part 0 is
 * the root: it alone holds the FloorButtonBlockEntity, and the cell, origin and footprint helpers
 * convert between a cell's position and the root's. Placement checks all nine cells, then
 * setPlacedBy fills the rest, and removing one cell clears its siblings. Each cell's shape is its
 * slice of the whole button, precomputed per size, variant and pressed state, then mounted and
 * cached. Redstone output is read from the root entity.
 */
package net.draviria.justifylasers.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draviria.justifylasers.block.entity.FloorButtonBlockEntity;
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
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FloorButtonBlock extends LaserBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * PART is the cell index, with column part % SIZE and row part / SIZE. The range 0..8 fits a
     * 3×3 grid, so a size-2 state can still hold parts 4..8.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    /**
     * VARIANT is the mode passed to surface and makeShape, choosing pad heights and whether a rim
     * is added.
     */
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);
    public static final IntegerProperty SIZE = IntegerProperty.create("size", 2, 3);
    public static final BooleanProperty PRESSED = BooleanProperty.create("pressed");
    /**
     * Indexed [SIZE - 2][VARIANT][pressed ? 1 : 0][slice]. For size 2 only slices 0..3 are filled,
     * and the rest stay null.
     */
    private static final VoxelShape[][][][] SHAPES = shapes();
    /**
     * Caches the mounted shape for each full block state; the concurrent map lets computeIfAbsent
     * run from more than one thread.
     */
    private static final Map<BlockState, VoxelShape> MOUNTED_SHAPES = new ConcurrentHashMap<>();

    public FloorButtonBlock(BlockBehaviour.Properties properties) {
        super(properties, FloorButtonBlock::new);
        registerDefaultState(getStateDefinition().any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0)
                .setValue(VARIANT, 0)
                .setValue(PRESSED, false)
                .setValue(SIZE, 2)
                .setValue(DeviceMount.MOUNT, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, VARIANT, PRESSED, SIZE, DeviceMount.MOUNT);
    }

    public static BlockPos cell(BlockPos root, Direction face, int part) {
        return cell(root, face, part, 2);
    }

    public static BlockPos cell(BlockPos root, Direction face, int part, int size) {
        // Row part / size steps along face, and column part % size steps to its clockwise side.
        // Size 3, NORTH, part 5 gives root + (2, 0, -1).
        return root.relative(face, part / size).relative(face.getClockWise(), part % size);
    }

    public static BlockPos cell(BlockPos root, BlockState state, int part) {
        // Lays the grid out flat from the zero position, then turns the offset for the mount face
        // with DeviceMount.offset before adding it to root.
        return root.offset(DeviceMount.offset(cell(BlockPos.ZERO, state.getValue(FACING), part, state.getValue(SIZE)),
                DeviceMount.of(state)));
    }

    public static BlockPos origin(BlockPos pos, BlockState state) {
        // Inverse of cell: subtracting this cell's own offset yields the root, where part 0 and
        // the block entity sit.
        return pos.subtract(cell(BlockPos.ZERO, state, state.getValue(PART)));
    }

    public static AABB footprint(BlockPos root, BlockState state) {
        return DeviceMount.box(root, footprint(BlockPos.ZERO, state.getValue(FACING), state.getValue(SIZE)), DeviceMount.of(state));
    }

    public static Vec3 center(BlockPos root, BlockState state) {
        AABB bounds = footprint(BlockPos.ZERO, state.getValue(FACING), state.getValue(SIZE));
        // The midpoint of the flat footprint at height 0 is mapped onto the mount face.
        return DeviceMount.point(root, new Vec3((bounds.minX + bounds.maxX) / 2, 0, (bounds.minZ + bounds.maxZ) / 2), DeviceMount.of(state));
    }

    public static AABB footprint(BlockPos root, Direction face) {
        return footprint(root, face, 2);
    }

    public static AABB footprint(BlockPos root, Direction face, int size) {
        // Spans from the root block to the last cell. Size 3 facing NORTH from the zero position
        // gives x 0..3, z -2..1.
        return new AABB(root).minmax(new AABB(cell(root, face, size * size - 1, size)));
    }

    public static double surface(int mode, boolean pressed) {
        return switch (mode) {
            // Top heights of the pad for a two-block button, lower when pressed.
            case 1 -> pressed ? 0.3170 : 0.3625;
            case 2 -> pressed ? 0.2550 : 0.3380;
            default -> pressed ? 0.2195 : 0.3362;
        };
    }

    public static double surface(int mode, boolean pressed, int size) {
        // A size-3 button is 1.5 times taller: mode 0 unpressed gives 0.3362 × 3 / 2 = 0.5043.
        return surface(mode, pressed) * size / 2;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        Direction mount = context.getClickedFace();
        Direction facing = DeviceMount.facing(mount, context.getHorizontalDirection());
        // New buttons are placed at size 3, so all nine cells must pass the checks below.
        BlockState placed = defaultBlockState().setValue(FACING, facing)
                .setValue(SIZE, 3)
                .setValue(DeviceMount.MOUNT, mount);
        for (int i = 0; i < 9; i++) {
            BlockPos pos = cell(context.getClickedPos(), placed, i);
            // Each cell is tested with its own PART, so isUnobstructed checks that cell's slice
            // against entities.
            BlockState state = placed.setValue(PART, i);
            // Any failing cell returns null, which cancels placement instead of leaving a partial
            // grid.
            if (!level.hasChunkAt(pos) || level.isOutsideBuildHeight(pos)
                    || !level.getWorldBorder().isWithinBounds(pos)
                    || !level.getBlockState(pos).canBeReplaced(context)
                    || !supported(level, pos, mount)
                    || context.getPlayer() != null && !level.mayInteract(context.getPlayer(), pos)
                    || !level.isUnobstructed(state, pos, CollisionContext.empty())) return null;
        }
        return placed;
    }

    public static boolean supported(LevelReader level, BlockPos pos) {
        return supported(level, pos, Direction.UP);
    }

    public static boolean supported(LevelReader level, BlockPos pos, Direction mount) {
        // The block behind the mount must have a sturdy face toward the button. For the UP mount,
        // this is the top of the block below.
        BlockPos support = pos.relative(mount.getOpposite());
        return level.getBlockState(support).isFaceSturdy(level, support, mount);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Each cell checks its own support, not the root's.
        return supported(level, pos, DeviceMount.of(state));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        int size = state.getValue(SIZE);
        // Only the server fills the other cells, with flag 3 so neighbours update and clients
        // receive the change. The PART 0 check restricts this to the state produced by
        // getStateForPlacement.
        if (!level.isClientSide() && state.getValue(PART) == 0) {
            for (int i = 1; i < size * size; i++) {
                level.setBlock(cell(pos, state, i), state.setValue(PART, i), 3);
            }
        }
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state, pos);
    }

    private static VoxelShape shape(BlockState state, BlockPos pos) {
        return MOUNTED_SHAPES.computeIfAbsent(state, FloorButtonBlock::mountedShape);
    }

    private static VoxelShape mountedShape(BlockState state) {
        int size = state.getValue(SIZE);
        // PART values past the grid, possible in a size-2 state, get an empty shape instead of
        // reading a null slot.
        if (state.getValue(PART) >= size * size) return Shapes.empty();
        BlockPos pos = cell(BlockPos.ZERO, state.getValue(FACING), state.getValue(PART), size);
        AABB bounds = footprint(BlockPos.ZERO, state.getValue(FACING), size);
        // Offset of this cell from the footprint corner selects the precomputed slice
        double x = bounds.minX - pos.getX();
        double z = bounds.minZ - pos.getZ();
        return DeviceMount.shape(SHAPES[size - 2][state.getValue(VARIANT)][state.getValue(PRESSED) ? 1 : 0][-(int) x - size * (int) z], DeviceMount.of(state));
    }

    private static VoxelShape[][][][] shapes() {
        VoxelShape[][][][] result = new VoxelShape[2][3][2][9];
        for (int size = 2; size <= 3; size++) {
            for (int mode = 0; mode < 3; mode++) {
                for (int pressed = 0; pressed < 2; pressed++) {
                    for (int part = 0; part < size * size; part++) {
                        // Java's remainder and division truncate toward zero, so these are the
                        // negated column and row. Part 5 at size 3 gives x -2 and z -1, shifting
                        // the whole button so that cell's block lands on 0..1.
                        result[size - 2][mode][pressed][part] = makeShape(mode, pressed != 0, -part % size, -part / size, size / 2.0);
                    }
                }
            }
        }
        return result;
    }

    private static VoxelShape makeShape(int mode, boolean pressed, double x, double z, double scale) {
        // Sizes are for a button two blocks wide; scale is size / 2, so size 3 stretches it to
        // three blocks.
        VoxelShape base = Shapes.box(x + 0.04 * scale, 0, z + 0.04 * scale,
                x + 1.96 * scale, 0.118 * scale, z + 1.96 * scale);
        double height = surface(mode, pressed) * scale;
        VoxelShape top = Shapes.box(x + 0.28 * scale, 0.118 * scale, z + 0.28 * scale,
                x + 1.72 * scale, height, z + 1.72 * scale);
        // Variant 2 adds a rim 0.424 high, above its 0.3380 or 0.2550 pad, so the pad sits
        // recessed inside the rim.
        if (mode == 2) {
            for (AABB rim : new AABB[] {
                    new AABB(0.28, 0.118, 0.28, 0.50, 0.424, 1.72),
                    new AABB(1.50, 0.118, 0.28, 1.72, 0.424, 1.72),
                    new AABB(0.50, 0.118, 0.28, 1.50, 0.424, 0.50),
                    new AABB(0.50, 0.118, 1.50, 1.50, 0.424, 1.72)
            }) {
                top = Shapes.or(top, Shapes.box(x + rim.minX * scale, rim.minY * scale, z + rim.minZ * scale,
                        x + rim.maxX * scale, rim.maxY * scale, z + rim.maxZ * scale));
            }
        }
        // Intersecting with a full block keeps only the part of the button that falls inside this
        // cell.
        return Shapes.join(Shapes.or(base, top), Shapes.block(), BooleanOp.AND);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root gets an entity; other cells reach it through origin.
        return state.getValue(PART) == 0 ? new FloorButtonBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticking runs only on the server.
        return level.isClientSide() ? null : laserTicker(type, ModPortals.FLOOR_BUTTON_ENTITY, FloorButtonBlockEntity::tick);
    }

    @Override
    protected InteractionResult useLaser(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The screen belongs to the root entity, so any cell resolves the root first.
        BlockPos root = origin(pos, state);
        if (!level.isClientSide() && player.getAbilities().instabuild && player.mayBuild()
                && level.mayInteract(player, root) && level.getBlockEntity(root) instanceof FloorButtonBlockEntity button) {
            Platform.openScreen(player, button);
        }
        // SUCCESS is returned whether or not a screen opened.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Every cell reports the root's output, or 0 when the root has no matching entity.
        return level.getBlockEntity(origin(pos, state)) instanceof FloorButtonBlockEntity button ? button.output() : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Returning the same value as direct signal lets each cell strongly power the block it
        // touches.
        return getSignal(state, level, pos, direction);
    }

    @Override
    public void onRemove(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.onRemove(oldState, level, pos, newState, moved);
        // A change within the same block, such as PRESSED toggling, keeps the grid; only a real
        // replacement on the server tears it down.
        if (level.isClientSide() || oldState.getBlock() == newState.getBlock()) return;
        BlockPos root = origin(pos, oldState);
        int size = oldState.getValue(SIZE);
        for (int i = 0; i < size * size; i++) {
            BlockPos other = cell(root, oldState, i);
            if (other.equals(pos)) continue;
            BlockState neighbor = level.getBlockState(other);
            // Only cells still matching this grid's facing, mount, size and expected PART are
            // cleared, so an overlapping unrelated button is left alone. Each cleared cell runs
            // onRemove too, but finds the cleared siblings as air and skips them.
            if (neighbor.is(this) && neighbor.getValue(FACING) == oldState.getValue(FACING)
                    && DeviceMount.of(neighbor) == DeviceMount.of(oldState)
                    && neighbor.getValue(SIZE) == size && neighbor.getValue(PART) == i) {
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Updating around the cell and its support block lets redstone drop the signal the removed
        // cell gave.
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.relative(DeviceMount.of(oldState).getOpposite()), this);
    }
}
