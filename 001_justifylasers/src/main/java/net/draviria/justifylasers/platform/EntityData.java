/*
 * Bridges between entities and plain compound tags by way of the game's value input and output
 * layers. Problems found while encoding or decoding are discarded rather than reported.
 */
package net.draviria.justifylasers.platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class EntityData {
    public static CompoundTag saveWithoutId(Entity entity, CompoundTag target) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        entity.saveWithoutId(output);
        // The entity's fields are merged into the caller's tag, and that same tag is returned for
        // chaining.
        return target.merge(output.buildResult());
    }

    public static boolean save(Entity entity, CompoundTag target) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, entity.registryAccess());
        boolean saved = entity.save(output);
        // If save reports false, the target is left untouched and the caller sees false.
        if (saved) {
            target.merge(output.buildResult());
        }
        return saved;
    }

    public static void load(Entity entity, CompoundTag tag) {
        entity.load(TagValueInput.create(ProblemReporter.DISCARDING, entity.registryAccess(), tag));
    }

    private EntityData() {
    }
}
