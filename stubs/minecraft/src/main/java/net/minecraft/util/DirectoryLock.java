// Stand-in for Minecraft's net.minecraft.util.DirectoryLock: only the members the program calls.
package net.minecraft.util;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/** Holds a "session.lock" file lock in a world directory until closed. */
public final class DirectoryLock implements AutoCloseable {
    private final FileChannel channel;
    private final FileLock lock;

    private DirectoryLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    public static DirectoryLock create(Path directory) throws IOException {
        Files.createDirectories(directory);
        FileChannel channel = FileChannel.open(directory.resolve("session.lock"), StandardOpenOption.CREATE,
            StandardOpenOption.WRITE);
        try {
            // Writes nothing into the lock file before locking it, unlike Minecraft, which writes
            // a marker first and throws its own lock exception type.
            FileLock lock = channel.tryLock();
            if (lock == null) throw new IOException("The directory is already locked: " + directory);
            return new DirectoryLock(channel, lock);
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    public boolean isValid() {
        return lock.isValid();
    }

    @Override
    public void close() throws IOException {
        try {
            if (lock.isValid()) lock.release();
        } finally {
            channel.close();
        }
    }
}
