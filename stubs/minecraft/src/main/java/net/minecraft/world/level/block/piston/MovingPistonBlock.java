// Stand-in for Minecraft's net.minecraft.world.level.block.piston.MovingPistonBlock: named by the program's instanceof checks.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;

public class MovingPistonBlock extends Block {
    public MovingPistonBlock(Properties properties) {
        super(properties);
    }
}
