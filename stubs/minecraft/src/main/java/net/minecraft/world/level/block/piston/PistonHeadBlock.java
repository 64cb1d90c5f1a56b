// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonHeadBlock: named by the program's instanceof checks.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class PistonHeadBlock extends Block {
    public PistonHeadBlock(Properties properties) {
        super(properties);
    }
}
