/*
 * Keeps one looping assembly sound per audible turret factory near the player, at most eight at
 * once. Factories call track to create their voice or refresh its animation-time snapshot; tick,
 * run once per client tick, drops voices whose factory became invalid or whose sound has stopped.
 * Each Voice reports the factory's animation time in seconds through phaseSeconds.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.block.entity.TurretFactoryBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class TurretFactorySound {
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<BlockPos, Voice> voices = new HashMap<>();

    public static int voices() {
        return voices.size();
    }

    public static void track(TurretFactoryBlockEntity factory) {
        Minecraft client = Minecraft.getInstance();
        // A world change seen here runs tick first, so voices from the old level are stopped
        // before a new one is added.
        if (world.get() != client.level) {
            tick(client);
        }
        if (!valid(client, factory) || ModPortals.FACTORY_ASSEMBLY == null) {
            return;
        }
        Voice voice = voices.get(factory.getBlockPos());
        if (voice == null) {
            if (voices.size() >= 8) {
                return;
            }
            voice = new Voice(factory);
            // Stored under an immutable copy so a mutable position passed in cannot change the key
            // later.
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
        voices.entrySet().removeIf(entry -> {
            Voice voice = entry.getValue();
            TurretFactoryBlockEntity factory = voice.owner.get();
            // age grows only while the factory is valid; the first 20 ticks are a grace period
            // before the sound manager must report the voice active.
            if (valid(client, factory) && (++voice.age <= 20 || client.getSoundManager().isActive(voice))) {
                return false;
            }
            client.getSoundManager().stop(voice);
            return true;
        });
    }

    private static boolean valid(Minecraft client, TurretFactoryBlockEntity factory) {
        // Requires the same level, the factory still placed at its position and audible, and the
        // player within 24 blocks of its render box centre, compared as squared distances.
        return client.level != null
            && client.player != null
            && factory != null
            && !factory.isRemoved()
            && factory.getLevel() == client.level
            && factory.audible()
            && client.level.getBlockEntity(factory.getBlockPos()) == factory
            && client.player.distanceToSqr(factory.getRenderBoundingBox().getCenter()) <= 24.0 * 24.0;
    }

    private static final class Voice extends AbstractTickableSoundInstance implements PhasedSound {
        final WeakReference<TurretFactoryBlockEntity> owner;
        /**
         * Volatile so a snapshot written by clock is visible to whichever thread calls
         * phaseSeconds.
         */
        volatile double seconds;
        volatile long sampledAt;
        int age;

        Voice(TurretFactoryBlockEntity factory) {
            super(ModPortals.FACTORY_ASSEMBLY, SoundSource.BLOCKS, RandomSource.create());
            this.owner = new WeakReference<>(factory);
            Vec3 center = factory.getRenderBoundingBox().getCenter();
            x = center.x;
            y = center.y;
            z = center.z;
            volume = 0.8F;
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
            // Adds the time since the last snapshot, clamped to 0 to 0.05 seconds, then wraps by
            // the loop length: a snapshot of 17.0 read 0.03 s later gives 0.005.
            return (seconds + Math.min(
                0.05,
                Math.max(0, (System.nanoTime() - sampledAt) * 1e-09)
            )) % durationSeconds();
        }

        @Override
        public double durationSeconds() {
            return 17.025;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            if (!valid(Minecraft.getInstance(), owner.get())) {
                stop();
            }
        }
    }

    private TurretFactorySound() {}
}
