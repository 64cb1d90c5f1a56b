// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only the members the program calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.registerDefaultState(this.stateDefinition.any());
        // Every block constructed, registered or not, adds its states here; the game instead fills
        // this table while loading Blocks, walking the block registry.
        for (BlockState state : this.stateDefinition.getPossibleStates()) BLOCK_STATE_REGISTRY.add(state);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    public static int getId(BlockState state) {
        if (state == null) return 0;
        int id = BLOCK_STATE_REGISTRY.getId(state);
        return id == -1 ? 0 : id;
    }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Whether the shape fills the whole unit cube (checked on a 4x4x4 grid of cell centres). */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        // The game compares the shape with the unit cube exactly; here a box reaching past the
        // cube still counts as full, and a cell covered only by two boxes together fails.
        List<AABB> boxes = shape.toAabbs();
        for (int i = 0; i < 64; i++) {
            double x = (i % 4) * 0.25 + 0.125, y = (i / 4 % 4) * 0.25 + 0.125, z = (i / 16) * 0.25 + 0.125;
            boolean inside = false;
            for (AABB box : boxes) inside |= box.minX <= x - 0.125 && box.maxX >= x + 0.125
                    && box.minY <= y - 0.125 && box.maxY >= y + 0.125 && box.minZ <= z - 0.125 && box.maxZ >= z + 0.125;
            if (!inside) return false;
        }
        return true;
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // The game also drops nothing when the block-drops game rule is off; this stub reads no
        // game rules.
        if (level.isClientSide() || stack.isEmpty()) return;
        double x = pos.getX() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.getRandom().nextDouble() - 0.5) * 0.5;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
    }

    /** Drops at pos what the block's loot table yields for this state; only a server level has loot tables. */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel server)) return;
        // The game's loot context also holds the position, tool and block entity, and it calls
        // spawnAfterBreak afterwards; here the table gets only the state.
        state.getBlock().getLootTable().ifPresent(key -> server.getServer().reloadableRegistries().getLootTable(key)
                .getRandomItems(state).forEach(stack -> popResource(level, pos, stack)));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** Runs just before a player breaks the block; answers the state being broken. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    /** What BlockState.is(...) answers for this block: the block itself, a holder of it, or a tag holding it. */
    @SuppressWarnings("unchecked")
    public boolean matches(Object target) {
        if (target == this) return true;
        if (target instanceof Holder<?> holder) return holder.value() == this;
        if (target instanceof TagKey<?> tag) return builtInRegistryHolder().is((TagKey<Block>) tag);
        return false;
    }

    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        return Item.BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
