/*
 * Keeps looping sounds for mover block entities near the local player, one per block position and
 * at most 16 at once. track admits a mover only when it is in the client's current level, audible,
 * within 24 blocks and has a sound. tick flushes every voice when the level changes and prunes
 * voices that turned invalid or stopped playing. Each Voice follows its mover's center and stops
 * itself once invalid, using a 28-block release radius, so a mover that drifts between 24 and 28
 * blocks keeps its sound instead of restarting.
 */
package net.draviria.justifylasers.loader.neoforge.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.loader.neoforge.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.loader.neoforge.mover.MoverKind;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Up to 16 looping mover sounds near the local player. */
public final class MoverSound {
    /**
     * Level the voices belong to, compared by identity; held weakly so an unloaded level is not
     * kept alive.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<BlockPos, Voice> voices = new HashMap<>();

    private MoverSound() {}

    public static int voices() { return voices.size(); }

    /**
     * Stops and forgets every voice but keeps world, so movers are admitted again on their next
     * track call.
     */
    public static void reload() {
        Minecraft client = Minecraft.getInstance();
        voices.values().forEach(client.getSoundManager()::stop);
        voices.clear();
    }

    public static void track(MoverBlockEntity mover) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null
                || mover.getLevel() != client.level || !mover.audible()
                || client.player.distanceToSqr(mover.center()) > 24.0D * 24D
                || sound(mover) == null) return;
        // Flush a previous level's voices first, or the duplicate and cap checks below would count
        // stale entries.
        if (world.get() != client.level) tick(client);
        if (voices.containsKey(mover.getBlockPos())
                || voices.size() >= 16) return;
        Voice voice = new Voice(mover);
        // The key is an immutable copy so a mutable position cannot change its hash after
        // insertion.
        voices.put(mover.getBlockPos().immutable(), voice);
        client.getSoundManager().play(voice);
    }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        // Voices that stopped themselves in Voice.tick are no longer active and are removed here.
        voices.entrySet().removeIf(entry -> {
            if (entry.getValue().valid(client) && client.getSoundManager().isActive(entry.getValue())) return false;
            client.getSoundManager().stop(entry.getValue());
            return true;
        });
    }

    /**
     * Elevators use ELEVATOR_SOUNDS[2], arms MOVER_SOUNDS[1] and every other kind MOVER_SOUNDS[0];
     * a null entry makes track skip the mover.
     */
    private static SoundEvent sound(MoverBlockEntity mover) {
        return mover.kind() == MoverKind.ELEVATOR ? ModPortals.ELEVATOR_SOUNDS[2]
                : ModPortals.MOVER_SOUNDS[mover.kind() == MoverKind.ARM ? 1 : 0];
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<MoverBlockEntity> owner;

        Voice(MoverBlockEntity mover) {
            super(sound(mover), SoundSource.BLOCKS, RandomSource.create());
            owner = new WeakReference<>(mover);
            Vec3 at = mover.center();
            x = at.x; y = at.y; z = at.z;
            volume = 0.5F; pitch = 1F; looping = true; delay = 0;
        }

        boolean valid(Minecraft client) {
            MoverBlockEntity mover = owner.get();
            // Also fails when a different block entity now sits at the mover's position.
            return client.level != null && client.player != null && mover != null
                    && !mover.isRemoved() && mover.getLevel() == client.level
                    && client.level.getBlockEntity(mover.getBlockPos()) == mover
                    && mover.audible()
                    && client.player.distanceToSqr(mover.center()) <= 28D * 28D;
        }

        @Override public boolean canStartSilent() { return true; }
        @Override public void tick() {
            if (!valid(Minecraft.getInstance())) {
                stop();
                return;
            }
            Vec3 at = owner.get().center();
            x = at.x; y = at.y; z = at.z;
        }
    }
}
