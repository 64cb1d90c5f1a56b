// Stand-in for Minecraft's net.minecraft.world.level.Level: chunks of block states and block entities, the entities,
// game time, block updates with neighbour notification, redstone reads and block-entity ticking.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final LevelData levelData;
    private final int minY;
    private final int height;
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;

    protected Level(LevelData levelData, ResourceKey<Level> dimension, boolean isClientSide, int minY, int height) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.minY = minY;
        this.height = height;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public boolean isRaining() {
        return levelData.isRaining();
    }

    /**
     * Whether rain falls on pos: it rains in the level and nothing that stops motion or holds fluid stands above.
     * The stand-in's biomes carry no climate; the one biome the program names (plains) has rain.
     */
    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return worldBorder.isWithinBounds(pos);
    }

    public abstract List<? extends Player> players();

    // Chunks

    /** The biome new chunks are filled with. */
    protected Holder<Biome> biomeAt(int chunkX, int chunkZ) {
        return null;
    }

    /** Makes a chunk that did not exist yet; an empty one unless a subclass generates it. */
    protected LevelChunk createChunk(int x, int z) {
        return new LevelChunk(this, new ChunkPos(x, z), biomeAt(x, z));
    }

    /** Whether reading an absent chunk must create it (generated terrain); otherwise it reads as air. */
    protected boolean generatesChunks() {
        return false;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        // Status and load are ignored here, so a missing chunk is always created; Minecraft gives
        // null for a chunk that is not loaded when load is false.
        return getChunk(x, z);
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.pack(x, z), key -> createChunk(x, z));
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    private LevelChunk existingChunkAt(BlockPos pos) {
        return generatesChunks() ? getChunkAt(pos) : chunks.get(ChunkPos.pack(pos));
    }

    @Override
    public boolean hasChunk(int x, int z) {
        // Always true in this stub, where Minecraft answers whether the chunk is loaded.
        return true;
    }

    // Blocks

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : existingChunkAt(pos);
        // Outside the build height this stub gives plain air, where Minecraft gives void air.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, getMaxY(), z);
        while (pos.getY() >= minY && !type.isOpaque().test(getBlockState(pos))) pos.move(Direction.DOWN);
        return pos.getY() + 1;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        // recursionLeft is ignored and neighbour shapes are never updated in this stub, while
        // Minecraft updates them unless UPDATE_KNOWN_SHAPE is set.
        BlockState now = getBlockState(pos);
        if (now == state) {
            if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    /** Replaces the block by its fluid (or air); with drop, first drops what the block's loot table yields. */
    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos);
        // No break effect or game event is sent here, as Minecraft's destroyBlock sends.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Asks for the fluid's tick at pos after delay game ticks; only a server level keeps such ticks. */
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    public void updateNeighborsAt(BlockPos pos, Block source) {
        updateNeighborsAt(pos, source, null);
    }

    /** Tells the six neighbours (west, east, down, up, north, south) that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block source, Orientation orientation) {
        for (Direction direction : new Direction[] {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH}) {
            neighborChanged(pos.relative(direction), source, orientation);
        }
    }

    public void neighborChanged(BlockPos pos, Block source, Orientation orientation) {
        if (isClientSide || isOutsideBuildHeight(pos)) return;
        getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = isOutsideBuildHeight(pos) ? null : chunks.get(ChunkPos.pack(pos));
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.pack(pos));
        if (chunk != null) chunk.removeBlockEntity(pos);
    }

    /** Runs the ticker each block entity's block hands out for the current state. */
    protected void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) all.addAll(chunk.getBlockEntities().values());
        for (BlockEntity blockEntity : all) {
            if (blockEntity.isRemoved()) continue;
            BlockPos pos = blockEntity.getBlockPos();
            BlockState state = getBlockState(pos);
            if (!(state.getBlock() instanceof EntityBlock block) || !blockEntity.getType().isValid(state)) continue;
            tick(block, blockEntity, pos, state);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, T blockEntity, BlockPos pos, BlockState state) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, pos, state, blockEntity);
    }

    // Entities

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID())) return false;
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Drops entities that were removed since the last call. */
    protected void removeRemovedEntities() {
        entitiesById.values().removeIf(entity -> {
            if (!entity.isRemoved()) return false;
            entitiesByUuid.remove(entity.getUUID(), entity);
            return true;
        });
    }

    protected void removeEntity(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    /** Every entity in the level that has not been removed, in the order they were added. */
    public List<Entity> getAllEntities() {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entitiesById.values()) if (!entity.isRemoved()) result.add(entity);
        return result;
    }

    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(box) && predicate.test(entity)) result.add(entity);
        }
        return result;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) result.add(cast);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    @Override
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        // Unlike Minecraft, this stub does not answer an empty list up front for a box of
        // near-zero size.
        for (Entity other : getEntities(entity, box.inflate(1.0E-7),
                other -> !other.isSpectator() && (entity == null ? other.canBeCollidedWith(null) : entity.canCollideWith(other)))) {
            shapes.add(Shapes.create(other.getBoundingBox()));
        }
        return shapes;
    }

    @Override
    public boolean isUnobstructed(Entity except, VoxelShape shape) {
        if (shape.isEmpty()) return true;
        for (Entity entity : getEntities(except, shape.bounds(), other -> other.blocksBuilding && (except == null || !except.isPassengerOfSameVehicle(other)))) {
            for (AABB part : shape.toAabbs()) if (part.intersects(entity.getBoundingBox())) return false;
        }
        return true;
    }

    // Effects that only a client would show

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
        playSound(source, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, category, volume, pitch);
    }

    @Override
    public void close() {
    }
}
