// Stand-in for Minecraft's net.minecraft.world.entity.ItemOwner: only the members the program calls.
package net.minecraft.world.entity;

public interface ItemOwner {
    default LivingEntity asLivingEntity() {
        return this instanceof LivingEntity living ? living : null;
    }
}
