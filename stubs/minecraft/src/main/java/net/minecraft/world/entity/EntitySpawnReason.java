// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: only the members the program calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    NATURAL,
    SPAWN_ITEM_USE,
    DISPENSER,
    BUCKET,
    LOAD,
    COMMAND,
    TRIGGERED
}
