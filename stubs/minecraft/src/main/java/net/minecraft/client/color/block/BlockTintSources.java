// Stand-in for Minecraft's net.minecraft.client.color.block.BlockTintSources: only the members the program calls.
package net.minecraft.client.color.block;

/** Ways a block model's tint is chosen. */
public final class BlockTintSources {
    private BlockTintSources() {
    }

    /** The same colour everywhere. */
    public static BlockTintSource constant(int color) {
        return (state, level, pos) -> color;
    }
}
