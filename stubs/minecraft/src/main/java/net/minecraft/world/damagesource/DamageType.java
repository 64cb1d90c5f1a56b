// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: only the members the program calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
