// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat: only the members the program calls.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class AbstractBoat extends Entity {
    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
        blocksBuilding = true;
    }

    @Override
    protected double getDefaultGravity() { return 0.04; }

    /**
     * This boat only falls and slows in this stub; the game's boat floats on water and steers by
     * its rider's input.
     */
    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.95));
    }

    @Override
    public boolean canBeCollidedWith(Entity other) { return isAlive(); }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }
}
