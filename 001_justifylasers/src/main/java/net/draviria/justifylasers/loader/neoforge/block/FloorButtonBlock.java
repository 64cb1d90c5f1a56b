/*
 * Implements a square button made of size×size blocks, one per PART index, that DeviceMount can
 * mount on any face. Placement checks a full 3×3 area and returns only the root state, part 0.
 * setPlacedBy then fills the other cells, and onRemove clears the matching siblings when any cell
 * goes. Only the root holds a FloorButtonBlockEntity and ticks on the server; every cell maps back
 * to it through origin, both to open its screen and to emit its output as weak and strong
 * redstone. Collision shapes are precomputed per size, variant, pressed flag and grid slot, then
 * reoriented for the mount and cached per state.
 */
package net.draviria.justifylasers.loader.neoforge.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.draviria.justifylasers.loader.neoforge.block.entity.FloorButtonBlockEntity;
import net.draviria.justifylasers.loader.neoforge.geometry.DeviceMount;
import net.draviria.justifylasers.loader.neoforge.platform.LaserBlock;
import net.draviria.justifylasers.loader.neoforge.platform.Platform;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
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
     * PART numbers cells row by row: part / size steps along FACING, and part % size steps
     * clockwise from it. Nine values cover a 3×3 button; a size-2 button uses only 0..3.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 8);
    public static final IntegerProperty VARIANT = IntegerProperty.create("variant", 0, 2);
    public static final IntegerProperty SIZE = IntegerProperty.create("size", 2, 3);
    public static final BooleanProperty PRESSED = BooleanProperty.create("pressed");

    /**
     * Indexed as [size-2][variant][pressed][slot]. The slot is the cell's x/z position inside the
     * footprint, not its PART.
     */
    private static final VoxelShape[][][][] SHAPES = shapes();
    /**
     * A concurrent map, so computeIfAbsent can run from more than one thread against the same
     * cache.
     */
    private static final Map<BlockState, VoxelShape> MOUNTED_SHAPES = new ConcurrentHashMap<>();

    public FloorButtonBlock(Properties properties) {
        super(properties, FloorButtonBlock::new);
        registerDefaultState(stateDefinition.any()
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

    public static BlockPos cell(BlockPos root, Direction direction, int part) {
        return cell(root, direction, part, 2);
    }

    public static BlockPos cell(BlockPos root, Direction direction, int part, int size) {
        // Example with size 3, part 5 and direction NORTH: 5 / 3 = 1 step north, then 5 % 3 = 2
        // steps east from the root.
        return root.relative(direction, part / size).relative(direction.getClockWise(), part % size);
    }

    public static BlockPos cell(BlockPos clicked, BlockState state, int part) {
        // Builds the offset in the floor frame from zero, maps it through DeviceMount.offset for
        // this state's mount, then adds it to the clicked position.
        return clicked.offset(DeviceMount.offset(cell(BlockPos.ZERO, state.getValue(FACING), part,
            state.getValue(SIZE)), DeviceMount.of(state)));
    }

    public static BlockPos origin(BlockPos clicked, BlockState state) {
        // Subtracting the cell's own offset yields the part-0 position, so any cell can reach the
        // root and its entity.
        return clicked.subtract(cell(BlockPos.ZERO, state, state.getValue(PART)));
    }

    public static AABB footprint(BlockPos clicked, BlockState state) {
        return DeviceMount.box(clicked, footprint(BlockPos.ZERO, state.getValue(FACING), state.getValue(SIZE)),
            DeviceMount.of(state));
    }

    public static Vec3 center(BlockPos clicked, BlockState state) {
        var shape = footprint(BlockPos.ZERO, state.getValue(FACING), state.getValue(SIZE));
        // Takes the footprint's x/z midpoint at floor height 0 before DeviceMount maps it onto the
        // mount.
        return DeviceMount.point(clicked, new Vec3((shape.minX + shape.maxX) / 2, 0,
            (shape.minZ + shape.maxZ) / 2), DeviceMount.of(state));
    }

    public static AABB footprint(BlockPos root, Direction direction) {
        return footprint(root, direction, 2);
    }

    public static AABB footprint(BlockPos root, Direction direction, int size) {
        // The box from the root cell to the last cell (size*size-1) covers the whole button. For
        // size 2 facing NORTH from zero, that is (0,0,-1) to (2,1,1).
        return new AABB(root).minmax(new AABB(cell(root, direction, size * size - 1, size)));
    }

    /**
     * Top-surface heights in block units for the size-2 layout. For example, variant 0 unpressed
     * is 2.6896 / 8 = 0.3362.
     */
    public static double surface(int variant, boolean pressed) {
        return switch (variant) {
            case 1 -> pressed ? 2.536D / 8D : 2.9D / 8D;
            case 2 -> pressed ? 2.04D / 8D : 2.704D / 8D;
            default -> pressed ? 1.756D / 8D : 2.6896D / 8D;
        };
    }

    public static double surface(int variant, boolean pressed, int size) {
        // Heights scale linearly with size / 2, so variant 0 unpressed at size 3 is 0.3362 × 1.5 =
        // 0.5043.
        return surface(variant, pressed) * size / 2D;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        Direction mount = context.getClickedFace();
        Direction facing = DeviceMount.facing(mount, context.getHorizontalDirection());
        // Placement always builds a size-3 button, even though the default state has SIZE 2.
        var mountedDefault = defaultBlockState().setValue(FACING, facing).setValue(SIZE, 3)
            .setValue(DeviceMount.MOUNT, mount);
        // All nine cells are checked before anything is placed. One failing cell returns null,
        // which cancels placement, so no partial button is started here.
        for (int part = 0; part < 9; part++) {
            BlockPos cell = cell(context.getClickedPos(), mountedDefault, part);
            var state = mountedDefault.setValue(PART, part);
            if (!level.hasChunkAt(cell)
                || level.isOutsideBuildHeight(cell)
                || !level.getWorldBorder().isWithinBounds(cell)
                || !level.getBlockState(cell).canBeReplaced(context)
                || !supported(level, cell, mount)
                || context.getPlayer() != null && !level.mayInteract(context.getPlayer(), cell)
                || !level.isUnobstructed(state, cell, CollisionContext.empty())) {
                return null;
            }
        }
        // The returned state is part 0, which makes the clicked position the root.
        return mountedDefault;
    }

    public static boolean supported(LevelReader level, BlockPos clicked) {
        return supported(level, clicked, Direction.UP);
    }

    public static boolean supported(LevelReader level, BlockPos clicked, Direction mount) {
        // Support is the block behind the mount face. With mount UP (floor), the block below must
        // have a sturdy top face.
        BlockPos pos = clicked.relative(mount.getOpposite());
        return level.getBlockState(pos).isFaceSturdy(level, pos, mount);
    }

    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Each cell checks its own support using the state's mount.
        return supported(level, pos, DeviceMount.of(state));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        int size = state.getValue(SIZE);
        // super runs first. Only the root spreads the button, and only on the server; each placed
        // cell carries its PART so origin can find the root later.
        if (level.isClientSide() || state.getValue(PART) != 0) {
            return;
        }
        for (int part = 1; part < size * size; part++) {
            level.setBlock(cell(pos, state, part), state.setValue(PART, part), Block.UPDATE_ALL);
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
        // The shape depends only on the state, so it is built once per state and reused.
        return MOUNTED_SHAPES.computeIfAbsent(state, FloorButtonBlock::mountedShape);
    }

    private static VoxelShape mountedShape(BlockState state) {
        int size = state.getValue(SIZE);
        // A size-2 state with PART 4..8 has no cell in the grid, so it gets an empty shape.
        if (state.getValue(PART) >= size * size) {
            return Shapes.empty();
        }
        BlockPos offset = cell(BlockPos.ZERO, state.getValue(FACING), state.getValue(PART), size);
        AABB footprint = footprint(BlockPos.ZERO, state.getValue(FACING), size);
        // ox and oz are the negated column and row of this cell within the footprint. Example:
        // size 2, NORTH, part 1 gives offset (1,0,0) and footprint minimum (0,-1); then ox = -1,
        // oz = -1, and the slot is 1 + 2×1 = 3.
        double ox = footprint.minX - offset.getX();
        double oz = footprint.minZ - offset.getZ();
        // Pick the precomputed shape slice by this cell's position within the footprint
        VoxelShape shape = SHAPES[size - 2][state.getValue(VARIANT)][state.getValue(PRESSED) ? 1 : 0][
            -(int) ox - size * (int) oz];
        // The slice is built for a floor mount, and DeviceMount.shape reorients it for the state's
        // mount.
        return DeviceMount.shape(shape, DeviceMount.of(state));
    }

    private static VoxelShape[][][][] shapes() {
        VoxelShape[][][][] result = new VoxelShape[2][3][2][9];
        for (int size = 2; size <= 3; size++) {
            for (int variant = 0; variant < 3; variant++) {
                for (int pressed = 0; pressed < 2; pressed++) {
                    // Only size*size slots are filled, so size 2 leaves slots 4..8 null.
                    // mountedShape returns empty before it would read them.
                    for (int part = 0; part < size * size; part++) {
                        // Each slot holds the whole button shifted by minus its column in x and
                        // minus its row in z, so the unit block sees only its own portion. The
                        // scale is 1 for size 2 and 1.5 for size 3, which stretches the 2-unit
                        // design over 3 blocks.
                        result[size - 2][variant][pressed][part] = makeShape(variant, pressed != 0, -part % size,
                            -part / size, size / 2D);
                    }
                }
            }
        }
        return result;
    }

    private static VoxelShape makeShape(int variant, boolean pressed, double x, double z, double scale) {
        // Coordinates are in size-2 layout units: a base plate inset 0.04 from the edges and 0.118
        // tall, topped by a pad inset 0.28 that rises to the surface height.
        VoxelShape base = Shapes.box(x + 0.04D * scale, 0D, z + 0.04D * scale, x + 1.96D * scale, 0.118D * scale,
            z + 1.96D * scale);
        double surface = surface(variant, pressed) * scale;
        VoxelShape top = Shapes.box(x + 0.28D * scale, 0.118D * scale, z + 0.28D * scale, x + 1.72D * scale, surface,
            z + 1.72D * scale);
        if (variant == 2) {
            // Variant 2 adds four bars around the pad edge up to 0.424. This is above both of its
            // surface heights (0.255 pressed, 0.338 unpressed), so the pad sits inside a raised
            // rim.
            for (AABB extra : new AABB[]{
                new AABB(0.28D, 0.118D, 0.28D, 0.50D, 0.424D, 1.72D),
                new AABB(1.50D, 0.118D, 0.28D, 1.72D, 0.424D, 1.72D),
                new AABB(0.50D, 0.118D, 0.28D, 1.50D, 0.424D, 0.50D),
                new AABB(0.50D, 0.118D, 1.50D, 1.50D, 0.424D, 1.72D)}) {
                top = Shapes.or(top, Shapes.box(x + extra.minX * scale, extra.minY * scale, z + extra.minZ * scale,
                    x + extra.maxX * scale, extra.maxY * scale, z + extra.maxZ * scale));
            }
        }
        // Intersecting with the unit block clips the full button down to this block's share.
        return Shapes.join(Shapes.or(base, top), Shapes.block(), BooleanOp.AND);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the root gets an entity; the other cells reach it through origin.
        return state.getValue(PART) == 0 ? new FloorButtonBlockEntity(pos, state) : null;
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
        Level level,
        BlockState state,
        BlockEntityType<T> type
    ) {
        // The client gets no ticker. On the server, laserTicker is given the FLOOR_BUTTON_ENTITY
        // type and the root's tick method.
        return level.isClientSide()
            ? null
            : laserTicker(
                type,
                ModPortals.FLOOR_BUTTON_ENTITY,
                (tickLevel, tickPos, tickState, entity) -> FloorButtonBlockEntity.tick(
                    tickLevel,
                    tickPos,
                    tickState,
                    (FloorButtonBlockEntity) entity
                )
            );
    }

    @Override
    protected InteractionResult useLaser(
        BlockState state,
        Level level,
        BlockPos pos,
        Player player,
        BlockHitResult hit
    ) {
        // Resolving the root first means using any cell opens the same screen, with permission
        // checked at the root position.
        var origin = origin(pos, state);
        if (!level.isClientSide()
            && player.getAbilities().instabuild
            && player.mayBuild()
            && level.mayInteract(player, origin)
            && level.getBlockEntity(origin) instanceof FloorButtonBlockEntity entity) {
            Platform.openScreen(player, entity);
        }
        // Returns SUCCESS on both sides even when no screen opens.
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Every cell reports the root's output. It falls back to 0 when no FloorButtonBlockEntity
        // is found at the root.
        return level.getBlockEntity(origin(pos, state)) instanceof FloorButtonBlockEntity entity ? entity.output() : 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Returning the same value as a direct signal lets the cells strongly power the block they
        // rest on.
        return getSignal(state, level, pos, direction);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moved) {
        super.onRemove(state, level, pos, replacement, moved);
        // A replacement by the same block is only a state change, such as PRESSED flipping, so the
        // siblings stay in place.
        if (level.isClientSide() || state.getBlock() == replacement.getBlock()) {
            return;
        }
        var origin = origin(pos, state);
        int size = state.getValue(SIZE);
        for (int part = 0; part < size * size; part++) {
            var cell = cell(origin, state, part);
            if (cell.equals(pos)) {
                continue;
            }
            var cellState = level.getBlockState(cell);
            // A sibling is cleared only if its facing, mount, size and expected part all match.
            // This spares a separate button whose cells sit at these positions.
            if (cellState.is(this)
                && cellState.getValue(FACING) == state.getValue(FACING)
                && DeviceMount.of(cellState) == DeviceMount.of(state)
                && cellState.getValue(SIZE) == size
                && cellState.getValue(PART) == part) {
                // A cell that is already air fails the is(this) check, so clearing the siblings
                // does not repeat for cells that are gone.
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // Neighbours of this cell and of the support block behind it are updated, because both may
        // have been powered by this button's signal.
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.relative(DeviceMount.of(state).getOpposite()), this);
    }
}
