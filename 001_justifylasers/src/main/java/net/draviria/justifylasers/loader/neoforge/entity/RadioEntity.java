/*
 * Physical radio cube with a synced playing flag that a sneaking player toggles on the server. The
 * flag is saved as "RadioPlaying" in entity data and carried into items as the inverted
 * "RadioMuted" flag, so placing an item back through restoreItem recovers the same state.
 */
package net.draviria.justifylasers.loader.neoforge.entity;

import net.draviria.justifylasers.loader.neoforge.platform.CubeEntity;
import net.draviria.justifylasers.loader.neoforge.platform.GameVersion;
import net.draviria.justifylasers.loader.neoforge.registry.ModPortals;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RadioEntity extends PhysicalCubeEntity {
    private static final EntityDataAccessor<Boolean> PLAYING = SynchedEntityData.defineId(RadioEntity.class, EntityDataSerializers.BOOLEAN);
    public RadioEntity(EntityType<? extends RadioEntity> type, Level world) { super(type, world); }
    /**
     * New radios start out playing.
     */
    @Override protected void defineTrackedData(CubeEntity.TrackedValues values) { super.defineTrackedData(values); values.add(PLAYING, true); }
    @Override public Vec3 physicalHalfSize() { return new Vec3(.28125, .203125, .125); }
    @Override public float physicalMass() { return 3; }
    public boolean playing() { return entityData.get(PLAYING); }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        // Only sneaking non-spectators toggle the flag; any other interaction falls through to the
        // parent cube.
        if (player.isShiftKeyDown() && !player.isSpectator()) {
            if (!level().isClientSide()) entityData.set(PLAYING, !playing());
            // The client reports SUCCESS right away while the server CONSUMEs; only the server
            // changes the flag, which then syncs.
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        return super.interact(player, hand);
    }

    /**
     * An item with no "RadioMuted" entry gives a playing radio.
     */
    public void restoreItem(ItemStack stack) { entityData.set(PLAYING, !GameVersion.itemData(stack).getBooleanOr("RadioMuted", false)); }
    @Override public ItemStack asItemStack() {
        ItemStack item = new ItemStack(ModPortals.RADIO_ITEM);
        // The flag is written only when muted, so a playing radio's item carries no extra data.
        if (!playing()) { CompoundTag tag = GameVersion.itemData(item); tag.putBoolean("RadioMuted", true); GameVersion.setItemData(item, tag); }
        if (hasCustomName()) GameVersion.setCustomName(item, getCustomName());
        return item;
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("RadioPlaying", playing()); }
    /**
     * A save with no "RadioPlaying" key loads as playing, matching the default.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); entityData.set(PLAYING, !tag.contains("RadioPlaying") || tag.getBooleanOr("RadioPlaying", false)); }
}
