/*
 * Keeps a looping assembly sound for each turret factory block entity near the player, keyed by
 * block position and capped at eight. track is called with a factory. It creates and plays a voice
 * if none exists and resamples the factory's animation time into it. tick runs each client tick
 * and drops voices whose factory is no longer valid, or which stopped playing after a 20-tick
 * grace. Through PhasedSound, each voice reports a phase extrapolated from its last sample by at
 * most 0.05 s and wrapped at 17.025 s.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

@SuppressWarnings("null")
public final class TurretFactorySound {
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<BlockPos, Voice> voices = new HashMap<>();

    public static int voices() { return voices.size(); }

    public static void track(TurretFactoryBlockEntity factory) {
        var client = Minecraft.getInstance();
        // Runs the level-change reset first, so a voice is never added on top of state from an
        // earlier level.
        if (world.get() != client.level) tick(client);
        if (!valid(client, factory) || ModPortals.FACTORY_ASSEMBLY == null) return;
        var voice = voices.get(factory.getBlockPos());
        if (voice == null) {
            // New voices are refused at eight; existing ones keep being resampled.
            if (voices.size() >= 8) return;
            voice = new Voice(factory);
            // An immutable copy is stored as the key so a mutable position passed in cannot change
            // the map entry afterward.
            voices.put(factory.getBlockPos().immutable(), voice);
            client.getSoundManager().play(voice);
        }
        voice.clock(factory);
    }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        voices.entrySet().removeIf(active -> {
            var voice = active.getValue();
            var factory = voice.owner.get();
            // age counts ticks since the voice was tracked. The inactivity check only applies
            // after 20 ticks, so a sound the manager has not started yet is not discarded.
            if (!valid(client, factory) || (++voice.age > 20 && !client.getSoundManager().isActive(voice))) {
                client.getSoundManager().stop(voice);
                return true;
            }
            return false;
        });
    }

    /**
     * A factory qualifies only while it is live in the current level, is still the block entity at
     * its position, reports audible, and has its centre within 24 blocks (576 squared) of the
     * player.
     */
    private static boolean valid(Minecraft client, TurretFactoryBlockEntity factory) {
        return client.level != null && client.player != null && factory != null && !factory.isRemoved()
                && factory.getLevel() == client.level && factory.audible()
                && client.level.getBlockEntity(factory.getBlockPos()) == factory
                && client.player.distanceToSqr(factory.getRenderBoundingBox().getCenter()) <= 24 * 24;
    }

    private static final class Voice extends AbstractTickableSoundInstance implements PhasedSound {
        final WeakReference<TurretFactoryBlockEntity> owner;
        /**
         * Volatile so phaseSeconds sees the latest sample and time stamp written by clock, even
         * from another thread.
         */
        volatile double seconds;
        volatile long sampledAt;
        int age;

        Voice(TurretFactoryBlockEntity factory) {
            super(ModPortals.FACTORY_ASSEMBLY, SoundSource.BLOCKS, RandomSource.create());
            owner = new WeakReference<>(factory);
            Vec3 center = factory.getRenderBoundingBox().getCenter();
            x = center.x;
            y = center.y;
            z = center.z;
            volume = .8f;
            pitch = 1;
            looping = true;
            delay = 0;
            clock(factory);
        }

        void clock(TurretFactoryBlockEntity factory) {
            seconds = factory.animationSeconds(0);
            sampledAt = System.nanoTime();
        }

        @Override
        public double phaseSeconds() {
            // Adds elapsed time since sampling, clamped to 0 to 0.05 s, then wraps. A sample of
            // 16.99 s taken 0.2 s ago gives 17.04 % 17.025 = 0.015.
            return (seconds + Math.min(0.05, Math.max(0, (System.nanoTime() - sampledAt) * 1e-09))) % durationSeconds();
        }

        @Override
        public double durationSeconds() { return 17.025; }
        @Override public boolean canStartSilent() { return true; }
        @Override public void tick() { if (!valid(Minecraft.getInstance(), owner.get())) stop(); }
    }

    private TurretFactorySound() {}
}
