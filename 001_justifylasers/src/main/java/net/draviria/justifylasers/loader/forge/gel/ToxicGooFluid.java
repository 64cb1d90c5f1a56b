/*
 * A water-based fluid whose source and flowing forms are two instances of this class, told apart
 * by the flowing flag. Same-fluid checks, bucket and placed block all point to the ModGels
 * entries. Unlike water, it never forms new sources. It ticks every 15 ticks and searches 3 blocks
 * for slopes. texture builds the still or flowing texture id from the same flag.
 */
package net.draviria.justifylasers.loader.forge.gel;

import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModGels;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.WaterFluid;

public class ToxicGooFluid extends WaterFluid {
    /**
     * Opaque white in ARGB, so the textures render untinted.
     */
    public static final int TINT = 0xFFFFFFFF;

    public static ResourceLocation texture(boolean flowing) {
        return GameVersion.id("justify_portal_gun", "block/toxic_goo" + (flowing ? "_flow" : "_still"));
    }

    private final boolean flowing;

    public ToxicGooFluid(boolean flowing) {
        this.flowing = flowing;
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        super.createFluidStateDefinition(builder);
        // One class serves both forms, so LEVEL is added to source states too; getAmount only
        // reads it when flowing.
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
    public boolean isSame(Fluid fluid) {
        // Matching both registered goo fluids lets source and flowing goo merge as one fluid.
        return fluid == getSource() || fluid == getFlowing();
    }

    @Override
    protected boolean canConvertToSource(Level level) {
        return false;
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return 15;
    }

    public int getFlowSpeed(LevelReader level) {
        return 3;
    }

    @Override
    public int getSlopeFindDistance(LevelReader level) {
        return 3;
    }

    @Override
    public boolean isSource(FluidState state) {
        // Source status comes from the instance rather than from the state.
        return !flowing;
    }

    @Override
    public int getAmount(FluidState state) {
        // A source always reports the full amount of 8.
        return flowing ? state.getValue(LEVEL) : 8;
    }

    @Override
    public BlockState createLegacyBlock(FluidState state) {
        // Converts the fluid state's legacy level into the LEVEL value of the registered goo
        // block.
        return ModGels.GOO_BLOCK.defaultBlockState().setValue(LiquidBlock.LEVEL, getLegacyLevel(state));
    }
}
