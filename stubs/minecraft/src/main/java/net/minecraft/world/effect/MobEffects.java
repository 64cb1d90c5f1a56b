// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only the members the program calls.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect SLOW_FALLING = new MobEffect();

    private MobEffects() {
    }
}
