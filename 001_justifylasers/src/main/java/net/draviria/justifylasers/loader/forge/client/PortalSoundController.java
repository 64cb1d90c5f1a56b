/*
 * Runs once per client tick, driving PotatosVoice first. It plays a one-shot activation sound when
 * a Portal Gun is drawn or moved to another slot, and keeps looping sounds for placed portal sides
 * and carried objects. Loop sources come from PortalNetwork. They are filtered to 32 blocks and to
 * cues that have a sound, sorted by distance and cut to the nearest eight. Loops whose key left
 * that set are stopped, and missing or finished ones are started again. Record keys let one loop
 * per portal side or carrier persist from tick to tick.
 */
package net.draviria.justifylasers.loader.forge.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.loader.forge.portal.PortalAudio;
import net.draviria.justifylasers.loader.forge.portal.PortalNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Looping sounds for placed portals and carried objects, limited to the nearest eight. */
public final class PortalSoundController {
    /**
     * Record equality on channel and side lets a key rebuilt each tick find the existing loop;
     * owner holds the pair's channel.
     */
    private record PortalKey(UUID owner, boolean orange) {}

    private record CarryKey(UUID owner) {}

    private static final Map<Object, Voice> LOOPS = new HashMap<>();
    private static Object world;
    /**
     * -2 means no gun is drawn, -1 the off hand, and any other value is a hotbar slot. Resetting
     * to -2 makes a gun already held when a world loads play the activation sound.
     */
    private static int drawnSlot = -2;

    private record Source(Object key, Vec3 position, PortalAudio.Cue cue, float volume) {}

    public static void tick(Minecraft client) {
        PotatosVoice.tick(client);
        // A level change stops every loop, because the keys only make sense within one level.
        if (world != client.level) {
            LOOPS.values().forEach(client.getSoundManager()::stop);
            LOOPS.clear();
            drawnSlot = -2;
            world = client.level;
        }
        if (client.level == null || client.player == null) {
            return;
        }

        InteractionHand hand = PortalControls.hand(client);
        int slot =
                hand == null ? -2 : hand == InteractionHand.OFF_HAND ? -1 : client.player.getInventory().selected;
        // Example: moving the gun from hotbar slot 3 to the off hand gives -1 against 3, so the
        // activation sound plays again; lowering the gun gives -2 and plays nothing.
        if (slot != -2 && slot != drawnSlot && PortalAudio.sound(PortalAudio.Cue.ACTIVATE) != null) {
            client.getSoundManager().play(new Voice(PortalAudio.Cue.ACTIVATE, client.player.getEyePosition(), 0.7F, false));
        }
        drawnSlot = slot;

        java.util.ArrayList<Source> sources = new java.util.ArrayList<>();
        // At zero portal volume no sources are gathered, so the cleanup below stops every existing
        // loop.
        if (ClientSettings.get().portalVolume > 0.0) {
            PortalNetwork.pairs(client.level).forEach(pair -> {
                if (pair.blue() != null) {
                    sources.add(new Source(
                            new PortalKey(pair.channel(), false), pair.blue().center(), PortalAudio.Cue.AMBIENT, 0.45F));
                }
                if (pair.orange() != null) {
                    sources.add(new Source(
                            new PortalKey(pair.channel(), true), pair.orange().center(), PortalAudio.Cue.AMBIENT, 0.45F));
                }
            });

            PortalNetwork.held(client.level).forEach((owner, entityId) -> {
                Entity entity = client.level.getEntity(entityId);
                if (entity != null) {
                    sources.add(new Source(new CarryKey(owner), entity.getBoundingBox().getCenter(), PortalAudio.Cue.HOLD, 0.55F));
                }
            });
        }

        Vec3 ear = client.player.getEyePosition();
        // 1024 is 32 squared, so sources farther than 32 blocks from the eye are dropped.
        sources.removeIf(source -> source.position.distanceToSqr(ear) > 1024.0 || PortalAudio.sound(source.cue) == null);
        sources.sort(java.util.Comparator.comparingDouble(source -> source.position.distanceToSqr(ear)));
        if (sources.size() > 8) {
            sources.subList(8, sources.size()).clear();
        }

        HashSet<Object> live = new HashSet<>();
        sources.forEach(source -> live.add(source.key));
        LOOPS.entrySet().removeIf(entry -> {
            if (live.contains(entry.getKey())) return false;
            client.getSoundManager().stop(entry.getValue());
            return true;
        });

        for (Source source : sources) {
            Voice voice = LOOPS.get(source.key);
            // A voice the sound manager no longer reports active is replaced rather than reused.
            if (voice == null || !client.getSoundManager().isActive(voice)) {
                voice = new Voice(source.cue, source.position, source.volume, true);
                LOOPS.put(source.key, voice);
                client.getSoundManager().play(voice);
            }
            // Each voice is moved here on every tick because Voice.tick does nothing.
            voice.move(source.position);
        }
    }

    private static final class Voice extends AbstractTickableSoundInstance {
        Voice(PortalAudio.Cue cue, Vec3 pos, float volume, boolean loop) {
            super(PortalAudio.sound(cue), SoundSource.PLAYERS, RandomSource.create());
            this.volume = volume;
            pitch = 1.0F;
            looping = loop;
            delay = 0;
            move(pos);
        }

        void move(Vec3 pos) {
            x = pos.x;
            y = pos.y;
            z = pos.z;
        }

        /**
         * Position and stopping are handled only by the controller.
         */
        @Override
        public void tick() {}
    }

    private PortalSoundController() {}
}
