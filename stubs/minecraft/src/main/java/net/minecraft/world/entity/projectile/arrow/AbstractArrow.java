// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow: only the members the program calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** Sticks where it hits a block; a player touching it then may pick its item up. */
public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level, ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        setPos(x, y, z);
        this.pickupItem = pickupItem.copyWithCount(1);
    }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        // An arrow stuck in the ground stays forever in this stub; the game's arrow despawns after
        // a while there.
        if (inGround) {
            baseTick();
            return;
        }
        super.tick();
    }

    /**
     * This stub has only block hits; the game's arrow also strikes and damages entities it flies
     * into.
     */
    @Override
    protected void onHitBlock() {
        inGround = true;
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide() || !inGround || isRemoved()) return;
        boolean allowed = pickup == Pickup.ALLOWED || pickup == Pickup.CREATIVE_ONLY && player.getAbilities().instabuild;
        if (allowed && (pickup != Pickup.ALLOWED || player.getInventory().add(pickupItem.copy()))) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putInt("pickup", pickup.ordinal());
        output.putBoolean("inGround", inGround);
        if (!pickupItem.isEmpty()) output.store("item", ItemStack.CODEC, pickupItem);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        pickup = Pickup.values()[Math.floorMod(input.getIntOr("pickup", 0), Pickup.values().length)];
        inGround = input.getBooleanOr("inGround", false);
        pickupItem = input.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
