// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneLampBlock: only the members the program calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RedstoneLampBlock extends Block {
    public RedstoneLampBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
