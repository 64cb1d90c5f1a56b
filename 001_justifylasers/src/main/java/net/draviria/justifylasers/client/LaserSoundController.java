package net.draviria.justifylasers.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draviria.justifylasers.config.LaserConfig;
import net.draviria.justifylasers.item.LaserGunItem;
import net.draviria.justifylasers.laser.LaserScorchMarks;
import net.draviria.justifylasers.registry.ModSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Handheld and turret laser sounds: a hum loop, with start and stop cues, for every laser gun a
 * player fires and every laser turret drawn firing since the last tick, and a sizzle where a saber
 * starts touching a block. Loudness follows the client sound volume times the laser volume. The
 * sounds stay null until the Lasers addon registers them, and then nothing plays.
 */
public final class LaserSoundController {
    private static final Map<Object, Hum> HUMS = new HashMap<>();
    private static final Map<Object, Vec3> TURRETS = new HashMap<>();
    private static Set<BlockPos> touching = Set.of();

    /** A laser turret at pos is drawn firing this frame; its hum comes from origin. */
    public static void weapon(BlockPos pos, Vec3 origin) {
        TURRETS.put(pos.immutable(), origin);
    }

    public static void tick(Minecraft client, List<LaserScorchMarks.WeaponContact> contacts) {
        float volume = (float) (ClientSettings.get().soundVolume * LaserConfig.get().laserVolume / 100.0);
        Map<Object, Vec3> sources = new HashMap<>();
        if (client.level != null && client.player != null && volume > 0 && ModSounds.LASER_IDLE != null) {
            for (Player player : client.level.players())
                for (InteractionHand hand : InteractionHand.values())
                    if (LaserGunItem.isFiring(player, hand)) sources.put(List.of(player.getUUID(), hand), player.getEyePosition());
            sources.putAll(TURRETS);
            // Only sources within 32 blocks (1024 = 32²) are heard.
            Vec3 ear = client.player.getEyePosition();
            sources.values().removeIf(position -> position.distanceToSqr(ear) > 1024);
        }
        TURRETS.clear();
        HUMS.entrySet().removeIf(entry -> {
            if (sources.containsKey(entry.getKey())) return false;
            client.getSoundManager().stop(entry.getValue());
            play(client, ModSounds.LASER_STOP, entry.getValue().position, volume);
            return true;
        });
        sources.forEach((key, position) -> {
            Hum hum = HUMS.get(key);
            if (hum == null) {
                play(client, ModSounds.LASER_START, position, volume);
                hum = new Hum();
                HUMS.put(key, hum);
                hum.move(position, volume);
                client.getSoundManager().play(hum);
            } else hum.move(position, volume);
        });
        // A block sizzles once when a saber starts touching it, not on every tick of the touch.
        Set<BlockPos> now = new HashSet<>();
        for (LaserScorchMarks.WeaponContact contact : contacts)
            if (now.add(contact.pos()) && !touching.contains(contact.pos()))
                play(client, ModSounds.LASER_CONTACT, contact.point(), volume);
        touching = now;
    }

    private static void play(Minecraft client, SoundEvent event, Vec3 at, float volume) {
        if (event == null || volume <= 0 || client.level == null) return;
        client.getSoundManager().play(new SimpleSoundInstance(event, SoundSource.PLAYERS, volume, 1.0F,
                client.level.getRandom(), at.x, at.y, at.z));
    }

    /** The looping hum of one firing laser; the controller moves it and stops it. */
    private static final class Hum extends AbstractTickableSoundInstance {
        private Vec3 position;

        Hum() {
            super(ModSounds.LASER_IDLE, SoundSource.PLAYERS, RandomSource.create());
            looping = true;
            delay = 0;
        }

        void move(Vec3 position, float loudness) {
            this.position = position;
            x = position.x;
            y = position.y;
            z = position.z;
            volume = loudness * 0.6F;
        }

        @Override
        public void tick() {
        }
    }

    private LaserSoundController() {
    }
}
