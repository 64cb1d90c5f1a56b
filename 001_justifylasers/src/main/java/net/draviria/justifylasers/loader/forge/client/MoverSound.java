/*
 * Keeps looping block sounds playing for nearby audible mover block entities on the client, at
 * most sixteen at a time, one per block position. track starts a voice when a mover is in range
 * and in the client's current level. tick clears every voice when the client's level object
 * changes, then prunes voices that are invalid or that the sound manager no longer reports active.
 * Each Voice also checks its own validity every tick and follows the mover's center. The start
 * range (576, i.e. 24 squared) is tighter than the keep range (784, i.e. 28 squared), so a mover
 * near the edge does not start and stop over and over.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.forge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.forge.mover.MoverKind;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

public final class MoverSound {
    /**
     * Held weakly so this level marker does not keep an old level alive; it is compared by
     * identity against client.level.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<BlockPos, Voice> voices = new HashMap<>();

    public static int voices() {
        return voices.size();
    }

    /**
     * Stops and forgets every tracked sound but leaves the level marker alone, so later track
     * calls can start them again.
     */
    public static void reload() {
        Minecraft client = Minecraft.getInstance();
        voices.values().forEach(client.getSoundManager()::stop);
        voices.clear();
    }

    public static void track(MoverBlockEntity be) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null
                || client.player == null
                || be.getLevel() != client.level
                || !be.audible()
                || client.player.distanceToSqr(be.center()) > 576.0
                || sound(be) == null) {
            return;
        }
        // Clears voices left from a previous level before the duplicate and capacity checks, so
        // stale entries cannot block new ones.
        if (world.get() != client.level) {
            tick(client);
        }
        // Once sixteen voices exist, further movers are skipped until tick prunes a slot.
        if (voices.containsKey(be.getBlockPos()) || voices.size() >= 16) {
            return;
        }

        Voice voice = new Voice(be);
        // An immutable copy is stored because a mutable key could change later and break the hash
        // lookup.
        voices.put(be.getBlockPos().immutable(), voice);
        client.getSoundManager().play(voice);
    }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        voices.entrySet().removeIf(entry -> {
            if (entry.getValue().valid(client) && client.getSoundManager().isActive(entry.getValue())) return false;
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
    }

    /**
     * Elevators use entry 2 of the elevator table; arms use entry 1 of the mover table and every
     * other kind uses entry 0. A null result makes track start nothing.
     */
    private static SoundEvent sound(MoverBlockEntity be) {
        return be.kind() == MoverKind.ELEVATOR
                ? ModPortals.ELEVATOR_SOUNDS[2]
                : ModPortals.MOVER_SOUNDS[be.kind() == MoverKind.ARM ? 1 : 0];
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<MoverBlockEntity> owner;

        Voice(MoverBlockEntity be) {
            super(sound(be), SoundSource.BLOCKS, RandomSource.create());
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
         * The level's block entity at that position must be this exact object, so a mover replaced
         * at the same spot invalidates the old voice.
         */
        boolean valid(Minecraft client) {
            MoverBlockEntity be = owner.get();
            return client.level != null
                    && client.player != null
                    && be != null
                    && !be.isRemoved()
                    && be.getLevel() == client.level
                    && client.level.getBlockEntity(be.getBlockPos()) == be
                    && be.audible()
                    && client.player.distanceToSqr(be.center()) <= 784.0;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public void tick() {
            if (!valid(Minecraft.getInstance())) {
                stop();
                return;
            }
            Vec3 center = owner.get().center();
            x = center.x;
            y = center.y;
            z = center.z;
        }
    }

    private MoverSound() {
    }
}
