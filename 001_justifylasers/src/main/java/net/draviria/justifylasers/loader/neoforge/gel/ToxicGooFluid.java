/*
 * Defines toxic goo as a WaterFluid subclass where one flag selects the still or flowing variant.
 * Both variants point their source, flowing form, bucket and block at ModGels entries and count
 * each other as the same fluid. canConvertToSource returning false stops new sources from forming,
 * and the tick delay of 15, flow speed of 3 and slope distance of 3 set how it spreads.
 */
package net.draviria.justifylasers.loader.neoforge.gel;

import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModGels;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;

/**
 * Toxic goo — a water-like fluid with its own textures that never forms
 * new sources.
 */
public class ToxicGooFluid extends WaterFluid {
    public static final int TINT = 0xFFFFFFFF;
    private final boolean flowing;

    /**
     * The flag alone decides isSource and whether getAmount reads LEVEL.
     */
    public ToxicGooFluid(boolean flowing) {
        this.flowing = flowing;
    }

    /**
     * Textures are named with a "_flow" or "_still" suffix under the justify_portal_gun namespace.
     */
    public static Identifier texture(boolean flowing) {
        return GameVersion.id("justify_portal_gun",
                "block/toxic_goo" + (flowing ? "_flow" : "_still"));
    }

    @Override
    protected void createFluidStateDefinition(
            StateDefinition.Builder<Fluid, FluidState> builder) {
        super.createFluidStateDefinition(builder);
        // LEVEL is added for both variants, so the flowing one can read it in getAmount; the still
        // one ignores it.
        builder.add(LEVEL);
    }

    @Override
    public Fluid getSource() {
        return ModGels.GOO;
    }

    @Override
    public Fluid getFlowing() {
        return ModGels.FLOWING_GOO;
    }

    @Override
    public Item getBucket() {
        return ModGels.GOO_BUCKET;
    }

    @Override
    public boolean isSame(Fluid other) {
        // Matching both the source and the flowing entries makes the two variants merge as one
        // fluid.
        return other == getSource() || other == getFlowing();
    }

    @Override
    protected boolean canConvertToSource(ServerLevel world) {
        return false;
    }

    @Override
    public int getTickDelay(LevelReader world) {
        // The fluid updates every 15 ticks.
        return 15;
    }

    public int getFlowSpeed(LevelReader world) {
        return 3;
    }

    public int getSlopeFindDistance(LevelReader world) {
        return 3;
    }

    @Override
    public boolean isSource(FluidState state) {
        return !flowing;
    }

    public int getAmount(FluidState state) {
        // A source always reports the full amount of 8.
        return flowing ? state.getValue(LEVEL) : 8;
    }

    public BlockState createLegacyBlock(FluidState state) {
        // The block's LiquidBlock.LEVEL comes from getLegacyLevel, so the placed block reflects
        // the fluid's amount.
        return ModGels.GOO_BLOCK.defaultBlockState().setValue(
                LiquidBlock.LEVEL,
                getLegacyLevel(state));
    }
}
