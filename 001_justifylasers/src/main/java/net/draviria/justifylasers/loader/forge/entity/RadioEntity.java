/*
 * A throwable physical cube that keeps a synced play/mute flag. A sneaking, non-spectator player
 * toggles the flag. The flag is saved in entity data as "RadioPlaying", and it is carried into the
 * item form as the inverted "RadioMuted" tag, which restoreItem reads back. The server alone
 * writes the flag, and entity data sync carries the new value to clients.
 */
package net.draviria.justifylasers.loader.forge.entity;

import net.draviria.justifylasers.loader.forge.platform.CubeEntity;
import net.draviria.justifylasers.loader.forge.platform.GameVersion;
import net.draviria.justifylasers.loader.forge.registry.ModPortals;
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
    /**
     * Synced boolean registered against this class; defineTrackedData gives it a default of true,
     * so a newly spawned radio starts playing.
     */
    private static final EntityDataAccessor<Boolean> PLAYING = SynchedEntityData.defineId(RadioEntity.class, EntityDataSerializers.BOOLEAN);

    public RadioEntity(EntityType<? extends RadioEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void defineTrackedData(CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        // Added after the parent's values so those are defined first.
        values.add(PLAYING, true);
    }

    @Override
    public Vec3 physicalHalfSize() {
        // Half-extents in blocks, so the full collision box is 0.5625 by 0.40625 by 0.25.
        return new Vec3(0.28125, 0.203125, 0.125);
    }

    @Override
    public float physicalMass() {
        return 3.0F;
    }

    public boolean playing() {
        return entityData.get(PLAYING);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isShiftKeyDown() && !player.isSpectator()) {
            // Only the server flips the flag; the client just reports success and receives the new
            // value through entity data sync.
            if (!level().isClientSide)
                entityData.set(PLAYING, !playing());
            return InteractionResult.sidedSuccess(level().isClientSide);
        }

        return super.interact(player, hand);
    }

    public void restoreItem(ItemStack stack) {
        // A stack without the tag reads as not muted, because a missing key gives false, so a
        // plain radio item restores as playing.
        entityData.set(PLAYING, !GameVersion.itemData(stack).getBoolean("RadioMuted"));
    }

    @Override
    public ItemStack asItemStack() {
        ItemStack stack = new ItemStack(ModPortals.RADIO_ITEM);
        // Only a muted radio writes the tag, so a playing radio becomes a stack with no extra
        // data.
        if (!playing()) {
            CompoundTag tag = GameVersion.itemData(stack);
            tag.putBoolean("RadioMuted", true);
            GameVersion.setItemData(stack, tag);
        }
        if (hasCustomName())
            GameVersion.setCustomName(stack, getCustomName());
        return stack;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("RadioPlaying", playing()); }
    /**
     * A save with no "RadioPlaying" key loads as playing, which matches the default.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); entityData.set(PLAYING, !tag.contains("RadioPlaying") || tag.getBoolean("RadioPlaying")); }
}
