// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock: only the members the program calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class PistonBaseBlock extends Block {
    public PistonBaseBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
