// Stand-in for Minecraft's net.minecraft.world.entity.MoverType: only the members the program calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
