// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only the members the program calls.
package net.minecraft.world.effect;

public class MobEffect {
}
