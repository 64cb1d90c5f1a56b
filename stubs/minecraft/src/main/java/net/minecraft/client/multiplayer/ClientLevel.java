// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only the members the program calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.PrimaryLevelData;

/**
 * The level a client shows: its blocks come from the chunk cache (what the server sent), and it ticks entities,
 * block entities and queued light updates.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientChunkCache chunkSource;
    private final RegistryAccess registryAccess = new RegistryAccess.ImmutableRegistryAccess(
        BuiltInRegistries.REGISTRY.stream().map(registry -> (Registry<?>) registry).toList());
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Queue<Runnable> lightUpdateQueue = new ArrayDeque<>();

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension, int viewDistance) {
        super(new PrimaryLevelData(GameType.SURVIVAL), dimension, true, -64, 384);
        this.connection = connection;
        this.chunkSource = new ClientChunkCache(this, viewDistance);
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** A client level belongs to no server. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return players;
    }

    public void addEntity(Entity entity) {
        if (entity instanceof AbstractClientPlayer player && !players.contains(player)) players.add(player);
        addFreshEntity(entity);
    }

    /** An entity the server no longer shows this client leaves the level at once. */
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity == null) return;
        entity.setRemoved(reason);
        removeEntity(entity);
        players.remove(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    // Chunks come from the chunk cache; a missing one reads as the empty chunk.

    @Override
    protected boolean generatesChunks() {
        return true;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        return chunkSource.getChunk(x, z, ChunkStatus.FULL, true);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return chunkSource.getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        if (!isOutsideBuildHeight(blockEntity.getBlockPos())) getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        getChunkAt(pos).removeBlockEntity(pos);
    }

    public void onChunkLoaded(ChunkPos pos) {
    }

    /** A chunk leaves the level: its block entities are removed. */
    public void unload(LevelChunk chunk) {
        chunk.clearAllBlockEntities();
    }

    /** The debris of a block broken at pos, spread over the block's shape; the stand-in makes no particles from it. */
    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {
        if (!state.isAir()) state.getShape(this, pos);
    }

    public void queueLightUpdate(Runnable update) {
        lightUpdateQueue.add(update);
    }

    /** Leaving the server; the client then drops this level (Minecraft.disconnect). */
    public void disconnect(Component reason) {
    }

    /** One tick: time, entities, block entities of the held chunks, the chunk cache, then queued light updates. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        for (Entity entity : getAllEntities()) if (!entity.isRemoved()) entity.tick();
        removeRemovedEntities();
        players.removeIf(Entity::isRemoved);
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (LevelChunk chunk : chunkSource.chunks()) blockEntities.addAll(chunk.getBlockEntities().values());
        for (BlockEntity blockEntity : blockEntities) {
            BlockState state = getBlockState(blockEntity.getBlockPos());
            if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock block && blockEntity.getType().isValid(state)) {
                tickBlockEntity(block, blockEntity, state);
            }
        }
        chunkSource.tick(hasTimeLeft, true);
        for (Runnable update; (update = lightUpdateQueue.poll()) != null; ) update.run();
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(EntityBlock block, T blockEntity, BlockState state) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }
}
