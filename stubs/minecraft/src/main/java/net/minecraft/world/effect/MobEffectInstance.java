// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only the members the program calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;

    public MobEffectInstance(MobEffect effect, int duration) {
        this.effect = effect;
        this.duration = duration;
    }

    public MobEffect getEffect() { return effect; }

    public int getDuration() { return duration; }

    /** Counts one tick down; true once the effect has run out. */
    public boolean tickDown() { return --duration <= 0; }
}
