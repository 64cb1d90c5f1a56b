/*
 * Defines toxic goo as a water-derived fluid whose source and flowing instances are told apart by
 * the flowing flag. The fluid is tied to the goo source, flowing fluid, bucket and block
 * registered in ModGels. It never converts to a source and ticks every 15 game ticks. Flowing
 * states report their amount from the LEVEL property, while sources always report a full 8.
 */
package net.draviria.justifylasers.gel;

import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModGels;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;

public class ToxicGooFluid extends WaterFluid {
    /** Opaque white, so the goo texture keeps its own colours. */
    public static final int TINT = 0xFFFFFFFF;
    /**
     * This flag is fixed per instance, so isSource and getAmount answer by instance rather than by
     * the state passed in.
     */
    private final boolean flowing;

    public ToxicGooFluid(boolean flowing) {
        this.flowing = flowing;
    }

    /**
     * Builds the still or flowing texture path under the justify_portal_gun namespace.
     */
    public static Identifier texture(boolean flowing) {
        return GameVersion.id("justify_portal_gun",
                "block/toxic_goo" + (flowing ? "_flow" : "_still"));
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        super.createFluidStateDefinition(builder);
        // LEVEL is added on top of the parent's properties; getAmount reads it for flowing states.
        builder.add(new Property[]{LEVEL});
    }

    public Fluid getSource() {
        return ModGels.GOO;
    }

    public Fluid getFlowing() {
        return ModGels.FLOWING_GOO;
    }

    public Item getBucket() {
        return ModGels.GOO_BUCKET;
    }

    @Override
    public boolean isSame(Fluid other) {
        // Treats exactly the two goo instances as the same fluid.
        return other == getSource() || other == getFlowing();
    }

    protected boolean canConvertToSource(ServerLevel world) {
        return false;
    }

    @Override
    public int getTickDelay(LevelReader world) {
        return 15;
    }

    public int getFlowSpeed(LevelReader world) {
        return 3;
    }

    public int getSlopeFindDistance(LevelReader world) {
        return 3;
    }

    public boolean isSource(FluidState state) {
        return !flowing;
    }

    public int getAmount(FluidState state) {
        return flowing ? state.getValue(LEVEL) : 8;
    }

    public BlockState createLegacyBlock(FluidState state) {
        // The block's level is derived from the fluid state by getLegacyLevel.
        return ModGels.GOO_BLOCK.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }
}
