// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: the constants the program names.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor SNOW = new MapColor();
    public static final MapColor METAL = new MapColor();
    public static final MapColor COLOR_CYAN = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();

    private MapColor() {
    }
}
