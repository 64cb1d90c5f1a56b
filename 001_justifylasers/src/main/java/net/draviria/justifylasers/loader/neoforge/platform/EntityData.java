/*
 * Bridges entity save and load between the value input/output API and plain compound tags. Each
 * call uses the entity's registry access and a reporter that discards problems.
 */
package net.draviria.justifylasers.loader.neoforge.platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class EntityData {
    public static CompoundTag saveWithoutId(Entity entity, CompoundTag target) {
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING,
                entity.registryAccess()
        );
        entity.saveWithoutId(output);
        // The output is merged into target, so keys already in target that the entity does not
        // write are kept.
        return target.merge(output.buildResult());
    }

    public static boolean save(Entity entity, CompoundTag target) {
        TagValueOutput output = TagValueOutput.createWithContext(
                ProblemReporter.DISCARDING,
                entity.registryAccess()
        );
        boolean saved = entity.save(output);
        // When save returns false, target is left untouched and false is passed back to the
        // caller.
        if (saved) target.merge(output.buildResult());
        return saved;
    }

    public static void load(Entity entity, CompoundTag tag) {
        entity.load(TagValueInput.create(
                ProblemReporter.DISCARDING,
                entity.registryAccess(),
                tag
        ));
    }

    private EntityData() {}
}
