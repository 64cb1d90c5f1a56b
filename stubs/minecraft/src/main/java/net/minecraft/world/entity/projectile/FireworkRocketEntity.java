// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FireworkRocketEntity: only the members the program calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Rises faster each tick and is gone after its flight time. */
public class FireworkRocketEntity extends Projectile {
    /**
     * The lifetime is fixed at 30 ticks in this stub, while the game derives it from the item's
     * flight duration plus a random part.
     */
    private static final int LIFETIME = 30;
    private ItemStack item = ItemStack.EMPTY;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityTypes.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        this.item = item.copy();
        setDeltaMovement(0.0, 0.05, 0.0);
    }

    public ItemStack getItem() { return item; }

    @Override
    public void tick() {
        setDeltaMovement(getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0.0, 0.04, 0.0));
        super.tick();
        if (!level().isClientSide() && tickCount > LIFETIME) discard();
    }
}
