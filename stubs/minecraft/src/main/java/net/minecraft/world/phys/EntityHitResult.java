// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: only the members the program calls.
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

/** A ray cast result on an entity. */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity, Vec3 location) {
        super(location);
        this.entity = entity;
    }

    public EntityHitResult(Entity entity) {
        this(entity, entity.position());
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
