package net.draviria.justifylasers.block;

import net.draviria.justifylasers.block.entity.IndustrialMachineBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A machine block of the Lasers addon's industry; this program names it but registers none. */
public class IndustrialMachineBlock extends Block {
    private final IndustrialMachineBlockEntity.Kind kind;

    public IndustrialMachineBlock(BlockBehaviour.Properties settings, IndustrialMachineBlockEntity.Kind kind) {
        super(settings);
        this.kind = kind;
    }

    public IndustrialMachineBlockEntity.Kind kind() {
        return kind;
    }
}
