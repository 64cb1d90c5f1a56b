/*
 * Loops a timer sound at chamber devices near the client player. track starts a Voice for a device
 * whose timer runs, if it is within 24 blocks and fewer than 16 voices are playing. tick stops and
 * drops voices whose device is gone, replaced, stopped or beyond 28 blocks. It also drops voices
 * the sound manager no longer reports as active, and it clears everything when the level changes.
 * A device between 24 and 28 blocks away keeps its voice but gets no new one.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.block.entity.ChamberDeviceBlockEntity;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/// Plays a looping sound at nearby chamber devices while their timer runs.
public final class ChamberTimerSound {
    /**
     * The level is held weakly, so this field does not keep a previous level reachable. It is
     * compared by identity.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<BlockPos, Voice> voices = new HashMap<>();

    /// Number of active timer voices. The table is world-local and bounded.
    public static int voices() {
        return voices.size();
    }

    /**
     * Stops and forgets every voice but keeps the level reference.
     */
    public static void reload() {
        Minecraft client = Minecraft.getInstance();
        voices.values().forEach(client.getSoundManager()::stop);
        voices.clear();
    }

    public static void track(ChamberDeviceBlockEntity be) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null
                || client.player == null
                || be.getLevel() != client.level
                || !be.timerRunning()
                || client.player.distanceToSqr(be.center()) > 24.0 * 24.0
                || ModPortals.CHAMBER_SOUNDS[7] == null) {
            return;
        }
        // If the level changed, tick runs first, so voices from the old level are stopped before a
        // new voice is added.
        if (world.get() != client.level) {
            tick(client);
        }
        // Each block position gets at most one voice, with at most 16 voices in total.
        if (voices.containsKey(be.getBlockPos()) || voices.size() >= 16) {
            return;
        }
        Voice voice = new Voice(be);
        // The position is keyed as an immutable copy, so later changes to a mutable position
        // cannot corrupt the map.
        voices.put(be.getBlockPos().immutable(), voice);
        client.getSoundManager().play(voice);
    }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        voices.entrySet().removeIf(e -> {
            // A voice stays only while it is still valid and the sound manager still reports it
            // active.
            if (e.getValue().valid(client) && client.getSoundManager().isActive(e.getValue())) return false;
            client.getSoundManager().stop(e.getValue());
            return true;
        });
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<ChamberDeviceBlockEntity> owner;

        Voice(ChamberDeviceBlockEntity be) {
            super(ModPortals.CHAMBER_SOUNDS[7], SoundSource.BLOCKS, RandomSource.create());
            owner = new WeakReference<>(be);
            Vec3 center = be.center();
            x = center.x;
            y = center.y;
            z = center.z;
            volume = 0.5F;
            pitch = 1.0F;
            looping = true;
            delay = 0;
        }

        /**
         * The check also requires that the level's block entity at that position is this same
         * object, so a replaced block entity does not keep the old voice.
         */
        boolean valid(Minecraft client) {
            ChamberDeviceBlockEntity be = owner.get();
            return client.level != null
                    && client.player != null
                    && be != null
                    && !be.isRemoved()
                    && be.getLevel() == client.level
                    && client.level.getBlockEntity(be.getBlockPos()) == be
                    && be.timerRunning()
                    && client.player.distanceToSqr(be.center()) <= 28.0 * 28.0;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            // Stopping from inside the sound tick makes the voice inactive. The next controller
            // tick then removes its entry.
            if (!valid(Minecraft.getInstance())) stop();
        }
    }

    private ChamberTimerSound() {}
}
