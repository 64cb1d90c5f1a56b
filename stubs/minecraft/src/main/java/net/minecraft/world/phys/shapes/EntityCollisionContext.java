// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: only the members the program calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** A collision context of an entity (null for the empty context) at a feet height. */
public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null, -Double.MAX_VALUE);
    private final Entity entity;
    private final double entityBottom;

    protected EntityCollisionContext(Entity entity, double entityBottom) {
        this.entity = entity;
        this.entityBottom = entityBottom;
    }

    public Entity getEntity() {
        return entity;
    }

}
