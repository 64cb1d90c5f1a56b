// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by type,
// saved through each type's codec into the dimension's data files (kept in memory by the server, not on disk).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> cache = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();
    private final Map<Identifier, Tag> files;

    /** A storage over the dimension's data files, by id. */
    public DimensionDataStorage(Map<Identifier, Tag> files) {
        this.files = files;
    }

    /** The data in use, or else the data decoded from its saved file, or null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type.id());
        if (data == null && files.containsKey(type.id())) {
            data = type.codec().parse(NbtOps.INSTANCE, files.get(type.id())).getOrThrow();
            cache.put(type.id(), data);
            types.put(type.id(), type);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type.id(), data);
        types.put(type.id(), type);
        data.setDirty();
    }

    /** Writes each dirty data into its file through its type's codec. */
    public void saveAndJoin() {
        cache.forEach((id, data) -> {
            if (data.isDirty()) {
                files.put(id, encode(types.get(id), data));
                data.setDirty(false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> Tag encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow();
    }
}
