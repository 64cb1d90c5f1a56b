// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: only the members the program calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    public static final TagKey<DamageType> IS_FALL = TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("is_fall"));
    public static final TagKey<DamageType> IS_EXPLOSION = TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("is_explosion"));

    private DamageTypeTags() {
    }
}
