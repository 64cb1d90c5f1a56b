/*
 * A physical cube entity with a synced playing flag that starts on. A sneaking player who is not a
 * spectator toggles the flag, and only the server changes it. The flag is saved as "RadioPlaying"
 * in entity data. When the radio becomes an item, the flag is stored the other way round as
 * "RadioMuted", and restoreItem reads it back.
 */
package net.draviria.justifylasers.entity;

import net.draviria.justifylasers.platform.CubeEntity;
import net.draviria.justifylasers.platform.GameVersion;
import net.draviria.justifylasers.registry.ModPortals;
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
     * The flag is tracked entity data, so the value the server sets reaches clients and playing()
     * can be read on either side.
     */
    private static final EntityDataAccessor<Boolean> PLAYING = SynchedEntityData.defineId(
            RadioEntity.class, EntityDataSerializers.BOOLEAN);

    public RadioEntity(EntityType<? extends RadioEntity> type, Level world) {
        super(type, world);
    }

    @Override protected void defineTrackedData(CubeEntity.TrackedValues values) {
        super.defineTrackedData(values);
        // A new radio plays until someone toggles it or a muted item or save says otherwise.
        values.add(PLAYING, true);
    }

    @Override public Vec3 physicalHalfSize() {
        return new Vec3(0.28125, 0.203125, 0.125);
    }
    @Override public float physicalMass() {
        return 3f;
    }

    public boolean playing() {
        return entityData.get(PLAYING);
    }

    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isShiftKeyDown() && !player.isSpectator()) {
            // Only the server flips the flag, and syncing carries the result to clients. This
            // keeps client and server from each toggling it, which would flip it twice.
            if (!level().isClientSide()) {
                entityData.set(PLAYING, !playing());
            }
            // Both sides return before the parent handler runs, so a sneak-click only toggles the
            // radio and does nothing else.
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        return super.interact(player, hand);
    }

    public void restoreItem(ItemStack stack) {
        // A stack without the "RadioMuted" key reads as false, so the restored radio plays.
        entityData.set(PLAYING, !GameVersion.itemData(stack).getBooleanOr("RadioMuted", false));
    }

    @Override public ItemStack asItemStack() {
        ItemStack item = new ItemStack(ModPortals.RADIO_ITEM);
        // Only a muted radio writes the key, so a playing radio yields a plain item and
        // restoreItem turns that back into a playing radio.
        if (!playing()) {
            CompoundTag tag = GameVersion.itemData(item);
            tag.putBoolean("RadioMuted", true);
            GameVersion.setItemData(item, tag);
        }
        if (hasCustomName()) GameVersion.setCustomName(item, getCustomName());
        return item;
    }

    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("RadioPlaying", playing());
    }

    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag with no "RadioPlaying" key loads as playing, the same as the tracked default. A
        // stored false loads as muted.
        entityData.set(PLAYING, !tag.contains("RadioPlaying") || tag.getBooleanOr("RadioPlaying", false));
    }
}
