// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: only the members the program calls.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
