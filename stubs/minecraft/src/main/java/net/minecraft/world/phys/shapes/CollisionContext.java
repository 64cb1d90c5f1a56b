// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: only the members the program calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** Who asks for a collision shape. */
public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    /** A context for the entity as if its feet were at height y (no shape here depends on the height). */
    static CollisionContext withPosition(Entity entity, double y) {
        return new EntityCollisionContext(entity);
    }
}
