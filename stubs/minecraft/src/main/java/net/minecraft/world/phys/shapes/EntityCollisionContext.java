// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: only the members the program calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/** The collision context of an entity; the empty context has none. */
public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    protected EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
