// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: only the members the program calls.
package net.minecraft.world.entity;

/** Collects what blocks do to an entity standing in them; the stand-in's blocks act on the entity directly. */
public interface InsideBlockEffectApplier {
}
