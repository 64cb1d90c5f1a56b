package net.draviria.justifylasers.laser;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** What a beam does to an entity standing in it: it burns and pushes it along. */
public final class LaserBeamEffects {
    /** Game time at which a beam last held each entity. */
    private static final Map<Entity, Long> HELD = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Whether a beam held the entity within the last 5 ticks. Such an entity is being carried, so
     * it does not count as floating.
     */
    public static boolean supports(Entity entity) {
        Long tick = HELD.get(entity);
        return tick != null && entity.level().getGameTime() - tick <= 5;
    }

    static void apply(ServerLevel level, Entity entity, Vec3 direction) {
        HELD.put(entity, level.getGameTime());
        entity.setDeltaMovement(entity.getDeltaMovement().add(direction.scale(0.06)));
        entity.hurtMarked = true;
        entity.resetFallDistance();
        // Two points of damage every half second; creative players are only pushed.
        if (entity instanceof LivingEntity living && !(entity instanceof Player player && player.getAbilities().instabuild)
                && level.getGameTime() % 10 == 0)
            living.hurtServer(level, level.damageSources().inFire(), 2.0F);
    }

    private LaserBeamEffects() {}
}
