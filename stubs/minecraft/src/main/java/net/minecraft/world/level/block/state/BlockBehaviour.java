// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: the overridable block behaviour and the state base.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final String descriptionId;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        // A block built without an id gets the key block.unregistered here; the game refuses to
        // build a block whose id is not set.
        this.descriptionId = properties.id == null ? "block.unregistered" : properties.id.identifier().toLanguageKey("block");
        this.hasCollision = properties.hasCollision;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** The loot table of the block's drops: NAMESPACE:blocks/PATH for the block NAMESPACE:PATH. */
    public final Optional<ResourceKey<LootTable>> getLootTable() {
        return Optional.ofNullable(properties.id).map(id -> ResourceKey.create(Registries.LOOT_TABLE,
                Identifier.fromNamespaceAndPath(id.identifier().getNamespace(), "blocks/" + id.identifier().getPath())));
    }

    /** A codec for a block made from default properties (blocks are not decoded from data here). */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(factory.apply(Properties.of()));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(B input, DynamicOps<T> ops, Map<String, T> output) {
                return DataResult.success(output);
            }
        };
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block source, Orientation from, boolean notify) {
    }

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean touchedBlocks) {
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(state.getBlock().asItem()));
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** What a block is made of; only what the stand-in reads is kept. */
    public static class Properties {
        ResourceKey<Block> id;
        boolean hasCollision = true;
        boolean replaceable;
        boolean isAir;
        float destroyTime;

        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties copy = new Properties();
            copy.hasCollision = block.properties.hasCollision;
            copy.replaceable = block.properties.replaceable;
            copy.isAir = block.properties.isAir;
            copy.destroyTime = block.properties.destroyTime;
            return copy;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties noCollision() {
            this.hasCollision = false;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            // The explosion resistance argument is dropped; the game stores it too.
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties noOcclusion() {
            // noOcclusion, dynamicShape, requiresCorrectToolForDrops, mapColor and sound change
            // nothing in this stub, while the game records each of them on the properties.
            return this;
        }

        public Properties dynamicShape() {
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            return this;
        }

        public Properties sound(SoundType soundType) {
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState asState();

        public Block getBlock() {
            return owner;
        }

        public boolean is(Object target) {
            return owner.matches(target);
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        /**
         * How much of the block the player breaks in one tick: its speed over the destroy time, over 30 (the game's
         * divisor for a player with the right tool; the stand-in keeps no tool requirement). Unbreakable blocks
         * (destroy time -1) take none.
         */
        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            float destroyTime = getDestroySpeed(level, pos);
            if (destroyTime == -1.0F) return 0.0F;
            return player.getDestroySpeed(asState()) / destroyTime / 30.0F;
        }

        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return Block.isShapeFullBlock(getCollisionShape(level, pos));
        }

        /** Whether the collision shape covers the whole face on that side (checked on a 4x4 grid). */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction side) {
            // Sixteen sample points are tested, the centres of a 4x4 grid on that face, for
            // example (0.375, 0.375) for i = 5; a gap that misses every centre still counts as
            // sturdy, whereas the game checks the whole face.
            VoxelShape shape = getCollisionShape(level, pos);
            double face = side.getStepX() + side.getStepY() + side.getStepZ() > 0 ? 1.0 : 0.0;
            for (int i = 0; i < 16; i++) {
                double u = (i % 4) * 0.25 + 0.125, v = (i / 4) * 0.25 + 0.125;
                double x = side.getAxis() == Direction.Axis.X ? face : u;
                double y = side.getAxis() == Direction.Axis.Y ? face : side.getAxis() == Direction.Axis.X ? u : v;
                double z = side.getAxis() == Direction.Axis.Z ? face : v;
                boolean covered = false;
                for (AABB box : shape.toAabbs()) {
                    covered |= box.minX <= x && box.maxX >= x && box.minY <= y && box.maxY >= y && box.minZ <= z && box.maxZ >= z;
                }
                if (!covered) return false;
            }
            return true;
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            // Any signal source counts as no conductor here; the game takes a per-block setting
            // that by default is the full-block test alone.
            return !isSignalSource() && isCollisionShapeFullBlock(level, pos);
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block source, Orientation from, boolean notify) {
            owner.neighborChanged(asState(), level, pos, source, from, notify);
        }

        public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) {
            owner.onPlace(asState(), level, pos, old, moved);
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public void entityInside(Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier, boolean touchedBlocks) {
            owner.entityInside(asState(), level, pos, entity, effectApplier, touchedBlocks);
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public boolean canBeReplaced() {
            return owner.properties.replaceable;
        }

        public boolean blocksMotion() {
            // Derived from the collision flag and air alone; the game works this out from whether
            // the state counts as solid.
            return owner.hasCollision && !isAir();
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public InteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }
    }
}
