/*
 * Runs all portal-related client sounds each tick. The Potato voice goes first, then a one-shot
 * activate cue when the gun is drawn into a new hand or slot, then the looping voices. Loop
 * candidates are ambient sources at each placed portal and hold sources at entities carried
 * through the portal network. Sources over 32 blocks from the player's eyes or without a sound are
 * dropped and only the 8 nearest are kept. Loops whose keys left that set are stopped, and the
 * rest are started or moved. Keys are records compared by value, so a portal or carry keeps its
 * voice across ticks.
 */
package net.draviria.justifylasers.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.draviria.justifylasers.portal.PortalAudio;
import net.draviria.justifylasers.portal.PortalNetwork;
import net.draviria.justifylasers.portal.PortalPair;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Owns all client portal-related sound lifetimes. */
public final class PortalSoundController {
    private record PortalKey(UUID owner, boolean orange) {
    }

    private record CarryKey(UUID owner) {
    }

    private record Source(Object key, Vec3 position, PortalAudio.Cue cue, float volume) {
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
         * Does nothing; the controller repositions loops through move every tick instead.
         */
        @Override
        public void tick() {
        }
    }

    private static final Map<Object, Voice> LOOPS = new HashMap<>();
    private static Object world;
    /**
     * -2 means no portal gun held, -1 the offhand, and any other value the selected hotbar slot;
     * it is reset to -2 on level change.
     */
    private static int drawnSlot = -2;

    public static void tick(Minecraft client) {
        PotatosVoice.tick(client);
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
        int slot = hand == null ? -2
                : hand == InteractionHand.OFF_HAND
                ? -1
                : client.player.getInventory().getSelectedSlot();
        // Plays the activate cue when the gun becomes held or moves to another hand or slot, for
        // example from slot 2 to slot 5. Because a level change resets drawnSlot to -2, holding a
        // gun on entering a world also plays it.
        if (slot != -2
                && slot != drawnSlot
                && PortalAudio.sound(PortalAudio.Cue.ACTIVATE) != null) {
            client.getSoundManager().play(new Voice(
                    PortalAudio.Cue.ACTIVATE, client.player.getEyePosition(), .7F, false));
        }
        drawnSlot = slot;

        ArrayList<Source> sources = new ArrayList<>();
        // With portal volume at zero or below, no sources are added and the cleanup below stops
        // every loop.
        if (ClientSettings.get().portalVolume > 0) {
            for (PortalPair pair : PortalNetwork.pairs(client.level)) {
                if (pair.blue() != null) {
                    sources.add(new Source(new PortalKey(pair.channel(), false),
                            pair.blue().center(), PortalAudio.Cue.AMBIENT, .45F));
                }
                if (pair.orange() != null) {
                    sources.add(new Source(new PortalKey(pair.channel(), true),
                            pair.orange().center(), PortalAudio.Cue.AMBIENT, .45F));
                }
            }
            PortalNetwork.held(client.level).forEach((owner, entityId) -> {
                Entity entity = client.level.getEntity(entityId);
                if (entity != null) {
                    sources.add(new Source(new CarryKey(owner),
                            entity.getBoundingBox().getCenter(), PortalAudio.Cue.HOLD, .55F));
                }
            });
        }
        Vec3 ear = client.player.getEyePosition();
        // 1024 is 32 squared, so sources farther than 32 blocks from the eyes are dropped.
        sources.removeIf(s -> s.position.distanceToSqr(ear) > 1024
                || PortalAudio.sound(s.cue) == null);
        sources.sort(Comparator.comparingDouble(
                s -> s.position.distanceToSqr(ear)));
        if (sources.size() > 8) {
            sources.subList(8, sources.size()).clear();
        }
        HashSet<Object> live = new HashSet<>();
        sources.forEach(s -> live.add(s.key));
        LOOPS.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            client.getSoundManager().stop(e.getValue());
            return true;
        });
        for (Source source : sources) {
            Voice voice = LOOPS.get(source.key);
            // A voice the manager no longer reports active is replaced under the same key, which
            // restarts its loop.
            if (voice == null || !client.getSoundManager().isActive(voice)) {
                voice = new Voice(source.cue, source.position, source.volume, true);
                LOOPS.put(source.key, voice);
                client.getSoundManager().play(voice);
            }
            voice.move(source.position);
        }
    }

    private PortalSoundController() {
    }
}
