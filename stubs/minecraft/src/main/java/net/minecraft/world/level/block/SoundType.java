// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType: the constants the program names.
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType();
    public static final SoundType METAL = new SoundType();

    private SoundType() {
    }
}
