package net.draviria.justifylasers.block.entity;

import net.draviria.justifylasers.industry.SolarExposure;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A solar concentrator of the Lasers addon, with the members PortalCarry relies on: only the small
 * concentrator can be carried, and only by a player who may access it.
 */
public class SolarConcentratorBlockEntity extends BlockEntity {
    private final boolean small;

    public SolarConcentratorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean small) {
        super(type, pos, state);
        this.small = small;
    }

    public boolean small() {
        return small;
    }

    /** Bit mask of the panels the sun reaches: all of them while the sun is up, none at night. */
    public long visiblePanels() {
        if (level == null || SolarExposure.sunDirection(level, 0.0F).y <= 0.0) return 0L;
        return small ? 1L : 0xFFL;
    }

    /** Players who may build here may use and move the concentrator. */
    public boolean canAccess(Player player) {
        return player.mayBuild();
    }
}
