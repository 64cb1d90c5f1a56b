package net.draviria.justifylasers.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A machine of the Lasers addon's industry, with the members the core relies on: PortalCarry
 * leaves multiblock machines and machines a player may not access in place, and
 * EmitterSecurityMixin keeps such players from breaking them.
 */
public class IndustrialMachineBlockEntity extends BlockEntity {
    /** The machine's kind: its id and whether it spans several blocks. */
    public record Kind(String id, boolean multiblock) {}

    private final Kind kind;

    public IndustrialMachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, Kind kind) {
        super(type, pos, state);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    /** Players who may build here may use and move the machine. */
    public boolean canAccess(Player player) {
        return player.mayBuild();
    }
}
