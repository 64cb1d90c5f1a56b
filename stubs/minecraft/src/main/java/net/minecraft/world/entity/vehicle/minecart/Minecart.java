// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.Minecart: only the members the program calls.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** Stands for every kind of minecart. */
public class Minecart extends AbstractMinecart {
    public Minecart(EntityType<? extends Minecart> type, Level level) {
        super(type, level);
    }
}
