// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only the members the program calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags, possibly of mixed types. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.list.add(tag.copy());
        return copy;
    }

    /** Element type, or TAG_END when empty; mixed lists are written with each element wrapped in a compound. */
    @Override
    public void write(DataOutput output) throws IOException {
        byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
        for (Tag tag : list) {
            if (tag.getId() != type) type = -1;
        }
        // Minecraft leaves compound elements of a mixed list unwrapped unless they already hold
        // only one empty-named entry, and it wraps such compounds even in an all-compound list;
        // here every element of a mixed list is wrapped, and an all-compound list is written as
        // is.
        if (type == -1) {
            output.writeByte(TAG_COMPOUND);
            output.writeInt(list.size());
            for (Tag tag : list) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                wrapper.write(output);
            }
            return;
        }
        output.writeByte(type);
        output.writeInt(list.size());
        for (Tag tag : list) tag.write(output);
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag
            ? Optional.of(tag) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag tag && list.equals(tag.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
