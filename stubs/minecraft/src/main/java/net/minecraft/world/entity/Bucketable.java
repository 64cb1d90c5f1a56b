// Stand-in for Minecraft's net.minecraft.world.entity.Bucketable: only the members the program calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;

public interface Bucketable {
    boolean fromBucket();

    void setFromBucket(boolean fromBucket);

    void loadFromBucketTag(CompoundTag tag);
}
