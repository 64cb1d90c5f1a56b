// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only the members the program calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;

/** Damage sources by type, taken from the damage type registry when it holds the type. */
public class DamageSources {
    private final RegistryAccess registries;

    public DamageSources(RegistryAccess registries) {
        this.registries = registries;
    }

    /**
     * A type missing from the registry gets an unregistered one named by the key's path with zero
     * exhaustion; Minecraft throws instead.
     */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        return registries.<DamageType>lookup(Registries.DAMAGE_TYPE)
                .flatMap(registry -> registry.get(key)).<Holder<DamageType>>map(holder -> holder)
                .orElseGet(() -> Holder.direct(new DamageType(key.identifier().getPath(), 0.0F)));
    }

    private DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(type(key)); }

    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }

    public DamageSource playerAttack(Player attacker) { return new DamageSource(type(DamageTypes.PLAYER_ATTACK), attacker); }

    public DamageSource fall() { return source(DamageTypes.FALL); }

    public DamageSource fellOutOfWorld() { return source(DamageTypes.FELL_OUT_OF_WORLD); }
}
