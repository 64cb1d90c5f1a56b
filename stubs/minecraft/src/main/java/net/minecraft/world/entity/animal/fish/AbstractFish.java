// Stand-in for Minecraft's net.minecraft.world.entity.animal.fish.AbstractFish: only the members the program calls.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Stands for every mob that comes out of a bucket (fish, axolotl, tadpole). */
public class AbstractFish extends Mob implements Bucketable {
    /**
     * A plain field here; the game keeps the from-bucket flag as synched entity data.
     */
    private boolean fromBucket;
    private int variant, age;

    public AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean fromBucket() { return fromBucket; }

    @Override
    public void setFromBucket(boolean fromBucket) { this.fromBucket = fromBucket; }

    public int getVariant() { return variant; }

    public int getAge() { return age; }

    @Override
    public void loadFromBucketTag(CompoundTag tag) {
        variant = tag.getIntOr("Variant", tag.getIntOr("BucketVariantTag", variant));
        age = tag.getIntOr("Age", age);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("FromBucket", fromBucket);
        output.putInt("Variant", variant);
        output.putInt("Age", age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        fromBucket = input.getBooleanOr("FromBucket", false);
        variant = input.getIntOr("Variant", 0);
        age = input.getIntOr("Age", 0);
    }
}
