// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: a level on the server, with its players, saved
// data, optional chunk generator and its tick (game time, entities, block entities).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.ServerLevelData;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Scheduled fluid ticks: the game time each is due, in the order they were asked for. */
    private final Map<FluidTick, Long> fluidTicks = new LinkedHashMap<>();

    /**
     * A level of the server. Its chunks are made on first use: by the generator, or without one as flat ground, stone
     * below y 0 and air from there up.
     */
    public ServerLevel(MinecraftServer server, ServerLevelData levelData, ResourceKey<Level> dimension, ChunkGenerator generator) {
        super(levelData, dimension, false, generator == null ? -64 : generator.getMinY(), generator == null ? 384 : generator.getGenDepth());
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, generator);
        this.dataStorage = new DimensionDataStorage(server.dataFiles(dimension));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(Difficulty.NORMAL, getDayTime(), 0L, 0.0F);
    }

    @Override
    protected boolean generatesChunks() {
        return true;
    }

    @Override
    protected Holder<Biome> biomeAt(int chunkX, int chunkZ) {
        ChunkGenerator generator = chunkSource.getGenerator();
        return generator == null ? null : generator.getBiomeSource().getNoiseBiome(chunkX << 2, 0, chunkZ << 2);
    }

    @Override
    protected LevelChunk createChunk(int x, int z) {
        ChunkGenerator generator = chunkSource.getGenerator();
        if (generator == null) {
            LevelChunk chunk = super.createChunk(x, z);
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; getMinY() + 16 * i < 0; i++) {
                sections[i] = new LevelChunkSection(new PalettedContainer<>(Blocks.STONE.defaultBlockState(),
                        Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY)), sections[i].getBiomes());
            }
            return chunk;
        }
        ProtoChunk proto = new ProtoChunk(new ChunkPos(x, z), this, biomeAt(x, z));
        generator.fillFromNoise(new Blender(), new RandomState(), new StructureManager(), proto).join();
        return new LevelChunk(this, proto);
    }

    // Players

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    /** A player joining: its client is sent the chunks of its view. */
    public void addNewPlayer(ServerPlayer player) {
        addPlayer(player);
        chunkSource.chunkMap.move(player);
    }

    /** An entity arriving from another level; it was removed from the old one, and lives on here. */
    public void addDuringTeleport(Entity entity) {
        entity.clearRemoved();
        if (entity instanceof ServerPlayer player) addPlayer(player);
        else addFreshEntity(entity);
    }

    private void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        addFreshEntity(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.remove(reason);
        players.remove(player);
        removeEntity(player);
    }

    // Tick

    /**
     * One game tick: time advances, entities tick, block entities run their tickers, then the chunk map brings the
     * players' clients up to date (chunks of their views, entities they see and what changed of them).
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        dayTime++;
        tickFluids();
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) entity.tick();
        }
        tickBlockEntities();
        removeRemovedEntities();
        chunkSource.chunkMap.tick();
    }

    /** A tick already waiting for the same fluid at the same position keeps its time. */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.putIfAbsent(new FluidTick(pos.immutable(), fluid), gameTime + delay);
    }

    /** Runs the fluid ticks that are due, earliest first; each acts only if its fluid is still at its position. */
    private void tickFluids() {
        List<Map.Entry<FluidTick, Long>> due = new ArrayList<>();
        for (Map.Entry<FluidTick, Long> entry : fluidTicks.entrySet()) if (entry.getValue() <= gameTime) due.add(Map.entry(entry.getKey(), entry.getValue()));
        due.sort(Map.Entry.comparingByValue());
        for (Map.Entry<FluidTick, Long> entry : due) {
            FluidTick tick = entry.getKey();
            fluidTicks.remove(tick);
            FluidState state = getFluidState(tick.pos());
            if (state.getType() == tick.fluid()) state.tick(this, tick.pos(), getBlockState(tick.pos()));
        }
    }

    private record FluidTick(BlockPos pos, Fluid fluid) {
    }

    /** The players whose clients hold the block's chunk get its state and its block entity's update packet, if any. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        Packet<?> packet = blockEntity == null ? null : blockEntity.getUpdatePacket();
        for (ServerPlayer player : chunkSource.chunkMap.getPlayers(ChunkPos.containing(pos))) {
            player.connection.send(new ClientboundBlockUpdatePacket(pos.immutable(), getBlockState(pos)));
            if (packet != null) player.connection.send(packet);
        }
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return count;
    }

    /** Nothing to release in the stand-in; declared here so that hooks on closing a server level have a target. */
    @Override
    public void close() {
        super.close();
    }
}
