/*
 * Keeps up to 16 looping block sounds for nearby movers, keyed by block position. track starts a
 * voice only for a mover in the current level that is audible, within 24 blocks (576 squared) and
 * has a sound event. tick stops everything when the level changes and prunes voices that turned
 * invalid or inactive, while reload stops and forgets them all. Each Voice follows its mover's
 * center and stops itself once valid fails; valid allows 28 blocks (784), wider than the 24 needed
 * to start.
 */
package net.draviria.justifylasers.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.draviria.justifylasers.block.entity.MoverBlockEntity;
import net.draviria.justifylasers.mover.MoverKind;
import net.draviria.justifylasers.registry.ModPortals;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Client allocation owner for mover audio. */
public final class MoverSound {
    /**
     * Level the current voices belong to, held weakly and compared by identity in both track and
     * tick.
     */
    private static WeakReference<Object> world = new WeakReference<>(null);
    private static final Map<BlockPos, Voice> voices = new HashMap<>();

    public static int voices() {
        return voices.size();
    }

    public static void reload() {
        Minecraft client = Minecraft.getInstance();
        voices.values().forEach(client.getSoundManager()::stop);
        voices.clear();
    }

    public static void track(MoverBlockEntity be) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null
                || be.getLevel() != client.level || !be.audible()
                || client.player.distanceToSqr(be.center()) > 576
                || sound(be) == null) return;
        // Runs the level-change cleanup before the duplicate and cap checks, so voices left over
        // from a previous level neither count toward the 16 limit nor block a position.
        if (world.get() != client.level) tick(client);
        if (voices.containsKey(be.getBlockPos()) || voices.size() >= 16) return;
        Voice voice = new Voice(be);
        voices.put(be.getBlockPos().immutable(), voice);
        client.getSoundManager().play(voice);
    }

    public static void tick(Minecraft client) {
        if (world.get() != client.level) {
            voices.values().forEach(client.getSoundManager()::stop);
            voices.clear();
            world = new WeakReference<>(client.level);
        }
        // A voice is dropped when its mover fails valid or the sound manager no longer reports it
        // active, and it is stopped before removal.
        voices.entrySet().removeIf(e -> {
            if (e.getValue().valid(client) && client.getSoundManager().isActive(e.getValue())) return false;
            client.getSoundManager().stop(e.getValue());
            return true;
        });
    }

    private static SoundEvent sound(MoverBlockEntity be) {
        // Elevators use ELEVATOR_SOUNDS index 2, arms MOVER_SOUNDS index 1, and every other kind
        // MOVER_SOUNDS index 0.
        return be.kind() == MoverKind.ELEVATOR ? ModPortals.ELEVATOR_SOUNDS[2]
                : ModPortals.MOVER_SOUNDS[be.kind() == MoverKind.ARM ? 1 : 0];
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        private final WeakReference<MoverBlockEntity> owner;

        Voice(MoverBlockEntity be) {
            super(sound(be), SoundSource.BLOCKS, RandomSource.create());
            owner = new WeakReference<>(be);
            Vec3 p = be.center();
            x = p.x; y = p.y; z = p.z;
            volume = .5f;
            pitch = 1f;
            looping = true;
            delay = 0;
        }

        /**
         * True only while the mover is still the block entity at its own position in the client's
         * level, is audible, and lies within 28 blocks of the player.
         */
        boolean valid(Minecraft client) {
            MoverBlockEntity be = owner.get();
            return client.level != null && client.player != null
                    && be != null && !be.isRemoved()
                    && be.getLevel() == client.level
                    && client.level.getBlockEntity(be.getBlockPos()) == be
                    && be.audible()
                    && client.player.distanceToSqr(be.center()) <= 784;
        }

        @Override public boolean canStartSilent() { return true; }

        @Override public void tick() {
            if (!valid(Minecraft.getInstance())) {
                stop();
                return;
            }
            Vec3 p = owner.get().center();
            x = p.x; y = p.y; z = p.z;
        }
    }

    private MoverSound() {
    }
}
