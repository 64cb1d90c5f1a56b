// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: only the members the program calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.util.DirectoryLock;

/** The saves folder: one folder per world, opened one session at a time. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    /** Opens a session on the named world, whose folder it locks until closed; the name must be a plain folder name. */
    public LevelStorageAccess validateAndCreateAccess(String levelId) throws IOException {
        Path level = baseDir.resolve(levelId).normalize();
        if (levelId.isEmpty() || !baseDir.normalize().equals(level.getParent())) throw new IOException("Invalid world name: " + levelId);
        return new LevelStorageAccess(levelId, level, DirectoryLock.create(level));
    }

    public final class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;
        private final DirectoryLock lock;

        private LevelStorageAccess(String levelId, Path levelDirectory, DirectoryLock lock) {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
            this.lock = lock;
        }

        public String getLevelId() {
            return levelId;
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.id());
        }

        @Override
        public void close() throws IOException {
            lock.close();
        }
    }
}
