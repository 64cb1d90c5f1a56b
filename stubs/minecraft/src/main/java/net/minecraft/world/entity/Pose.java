// Stand-in for Minecraft's net.minecraft.world.entity.Pose: only the members the program calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING,
    SLEEPING,
    SWIMMING,
    DYING
}
