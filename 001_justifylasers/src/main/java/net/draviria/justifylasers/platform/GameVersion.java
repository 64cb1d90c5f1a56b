package net.draviria.justifylasers.platform;

import java.io.DataInput;
import java.io.IOException;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * The game-version specific calls the program shares: ids, item stack data and block entity data.
 */
public final class GameVersion {
    private static final String CUBE_COLOR = "CubeColor";

    public static Identifier id(String namespace, String path) {
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** The stack's custom data as a copy the caller may change and store back with setItemData. */
    public static CompoundTag itemData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    /** An empty tag removes the custom data, so the stack stacks with plain ones again. */
    public static void setItemData(ItemStack stack, CompoundTag data) {
        if (data.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    /** The stack's custom name, or null. */
    public static Component customName(ItemStack stack) {
        return stack.get(DataComponents.CUSTOM_NAME);
    }

    public static void setCustomName(ItemStack stack, Component name) {
        stack.set(DataComponents.CUSTOM_NAME, name);
    }

    /** The block entity's saved fields without its id and position, so they can move elsewhere. */
    public static CompoundTag saveBlockData(BlockEntity blockEntity) {
        return blockEntity.saveWithoutMetadata(blockEntity.getLevel().registryAccess());
    }

    public static void restoreBlockData(BlockEntity blockEntity, CompoundTag data) {
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING,
                blockEntity.getLevel().registryAccess(), data));
    }

    public static <T extends Entity> EntityType.Builder<T> entityDimensions(EntityType.Builder<T> builder,
            float width, float height) {
        return builder.sized(width, height);
    }

    /** A cube's colour index, 0 when none is stored. */
    public static int cubeColor(ItemStack stack) {
        return itemData(stack).getIntOr(CUBE_COLOR, 0);
    }

    public static void setCubeColor(ItemStack stack, int color) {
        CompoundTag data = itemData(stack);
        data.putInt(CUBE_COLOR, color);
        setItemData(stack, data);
    }

    /** Reads one compound tag, failing once more than maxBytes have been accounted. */
    public static CompoundTag readBoundedNbt(DataInput input, long maxBytes) throws IOException {
        if (NbtIo.readAnyTag(input, NbtAccounter.create(maxBytes)) instanceof CompoundTag tag) return tag;
        throw new IOException("Root tag must be a compound tag");
    }

    /** Same item with the same components, ignoring the count. */
    public static boolean canStack(ItemStack first, ItemStack second) {
        return ItemStack.isSameItemSameComponents(first, second);
    }

    private GameVersion() {
    }
}
