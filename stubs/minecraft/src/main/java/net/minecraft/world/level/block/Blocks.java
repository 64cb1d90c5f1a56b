// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the registered vanilla blocks the program names.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final Block AIR = register("air", Blocks::emptyShape,
            BlockBehaviour.Properties.of().replaceable().noCollision().air());
    public static final Block STONE = register("stone", Block::new,
            BlockBehaviour.Properties.of().strength(1.5F, 6.0F));
    public static final Block WATER = register("water", p -> new LiquidBlock(Fluids.WATER, p),
            BlockBehaviour.Properties.of().replaceable().noCollision().strength(100.0F));
    public static final Block REDSTONE_WIRE = register("redstone_wire", RedStoneWireBlock::new,
            BlockBehaviour.Properties.of().noCollision());
    /**
     * The game's light block has level and waterlogged properties; this one has a single state
     * with an empty shape.
     */
    public static final Block LIGHT = register("light", Blocks::emptyShape,
            BlockBehaviour.Properties.of().replaceable().noCollision().strength(-1.0F, 3600000.8F));
    public static final Block DISPENSER = register("dispenser", DispenserBlock::new,
            BlockBehaviour.Properties.of().strength(3.5F));

    private Blocks() {
    }

    private static Block emptyShape(BlockBehaviour.Properties properties) {
        return new Block(properties) {
            @Override
            public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
                return Shapes.empty();
            }

            @Override
            public RenderShape getRenderShape(BlockState state) {
                return RenderShape.INVISIBLE;
            }
        };
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
