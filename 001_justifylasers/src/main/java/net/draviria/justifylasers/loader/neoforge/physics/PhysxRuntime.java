/*
 * Builds one process-wide PhysX environment and tracks its state in static fields, all read and
 * written under synchronized static methods. On the first get() it reads the settings file, checks
 * and extracts the native libraries against hashes and sizes pinned in a bundled manifest, and
 * points the physx-jni loader at that directory. It then creates the allocator, error callback,
 * foundation, physics, extensions and CPU dispatcher, and a CUDA context if one can be made.
 * Settings and native loading run once per process, while shutdown() lets a later get() build a
 * fresh instance. A startup failure is kept, so every later get() throws.
 */
package net.draviria.justifylasers.loader.neoforge.physics;

import de.fabmax.physxjni.Loader;
import de.fabmax.physxjni.NativeLib;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.draviria.justifylasers.loader.neoforge.platform.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import physx.PxTopLevelFunctions;
import physx.common.PxCudaContextManager;
import physx.common.PxCudaContextManagerDesc;
import physx.common.PxCudaTopLevelFunctions;
import physx.common.PxDefaultAllocator;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxErrorCallbackImpl;
import physx.common.PxErrorCodeEnum;
import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.physics.PxPhysics;

/** Owns the process-wide PhysX 2.5.1 environment. */
public final class PhysxRuntime {
    /**
     * Must equal the manifest's version property, and is also part of the CUDA archive name and
     * the extraction directory.
     */
    public static final String VERSION = "2.5.1";

    private static final Logger LOGGER = LoggerFactory.getLogger("justify-physics");
    /**
     * Null before the first successful get(), after shutdown(), and after a failed startup.
     */
    private static PhysxRuntime instance;
    /**
     * Stays set after shutdown(), so a new instance reuses it without reading settings or loading
     * natives again.
     */
    private static PhysicsConfig processConfig;
    /**
     * True only if the CUDA library loaded in loadNatives; it becomes the constructor's tryGpu
     * flag.
     */
    private static boolean gpuLibraries;
    /**
     * Once set, it is never cleared, so get() refuses to retry.
     */
    private static Throwable startupFailure;
    /**
     * System.nanoTime() of the last package probe; 0 means no probe has run yet.
     */
    private static long packageCheck;
    private static boolean packagePresent;
    /**
     * Native handles are created in dependency order by the constructor, and close() releases them
     * and sets each back to null.
     */
    private PxDefaultAllocator allocator;
    private ErrorCallback errors;
    private PxFoundation foundation;
    private PxPhysics physics;
    private PxDefaultCpuDispatcher dispatcher;
    private PxCudaContextManager cuda;
    /**
     * Lets close() call CloseExtensions only after InitExtensions has succeeded.
     */
    private boolean extensions;

    /**
     * The low value is the state: 1 not running, 2 CPU only, 3 CUDA context live, 4 startup
     * failed. Bit 8 means the CUDA archive is in the config folder, and bit 16 means the CUDA
     * libraries loaded. For example, a CPU-only runtime with the archive present but no GPU
     * libraries loaded returns 2 | 8 = 10.
     */
    public static synchronized int status() {
        long now = System.nanoTime();
        // Checks the filesystem at most once every 2 seconds (2,000,000,000 ns), however often
        // this is polled.
        if (packageCheck == 0 || now - packageCheck > 2_000_000_000L) {
            packageCheck = now;
            try {
                var native_ = NativePlatform.current();
                // A platform with no GPU files never reports the package as present.
                packagePresent = !native_.gpuFiles().isEmpty()
                        && Files.isRegularFile(Platform.configDirectory().resolve("justify-physics")
                                .resolve("physx-jni-natives-" + native_.key + "-cuda-" + VERSION + ".jar"));
            } catch (RuntimeException unavailable) {
                // A failure to find the platform or config directory counts as no package instead
                // of making status() throw.
                packagePresent = false;
            }
        }
        // A recorded failure outranks every other state.
        int state = startupFailure != null ? 4 : instance == null ? 1 : instance.cuda == null ? 2 : 3;
        return state | (packagePresent ? 8 : 0) | (gpuLibraries ? 16 : 0);
    }

    /**
     * Returns the live instance or builds one. Any IOException, RuntimeException or LinkageError
     * from loading or construction is recorded, and this and every later call throw an
     * IllegalStateException.
     */
    public static synchronized PhysxRuntime get() {
        if (instance != null) {
            return instance;
        }
        if (startupFailure != null) {
            throw new IllegalStateException("PhysX native startup failed; restart after correcting the cause", startupFailure);
        }
        try {
            if (processConfig == null) {
                Path directory = Platform.configDirectory().resolve("justify-physics");
                PhysicsConfig config = PhysicsConfig.load(directory.resolve("settings.json"));
                gpuLibraries = loadNatives(directory, config);
                processConfig = config;
            }
            // Constructor failures reach the catch below as well, so they also become permanent.
            instance = new PhysxRuntime(processConfig, gpuLibraries);
            return instance;
        } catch (IOException | RuntimeException | LinkageError failure) {
            startupFailure = failure;
            throw new IllegalStateException("Cannot initialize PhysX " + VERSION + ": " + failure.getMessage(), failure);
        }
    }

    /**
     * Clears the field before closing, so the instance is gone even if a native release throws.
     */
    public static synchronized void shutdown() {
        if (instance != null) {
            PhysxRuntime runtime = instance;
            instance = null;
            runtime.close();
        }
    }

    public PxPhysics physics() {
        return Objects.requireNonNull(physics, "PhysX runtime is closed");
    }

    public PxDefaultCpuDispatcher dispatcher() {
        return Objects.requireNonNull(dispatcher, "PhysX runtime is closed");
    }

    /**
     * Null when running on the CPU solver.
     */
    public PxCudaContextManager cuda() {
        return cuda;
    }

    public String backend() {
        return cuda == null ? "CPU" : "GPU";
    }

    /**
     * Each step needs the objects made before it. A throw at any point closes what was already
     * created and passes the failure to get().
     */
    private PhysxRuntime(PhysicsConfig config, boolean tryGpu) {
        try {
            allocator = new PxDefaultAllocator();
            errors = new ErrorCallback();
            int version = PxTopLevelFunctions.getPHYSICS_VERSION();
            foundation = Objects.requireNonNull(
                    PxTopLevelFunctions.CreateFoundation(version, allocator, errors), "PhysX foundation creation failed");
            // The scale is needed only during CreatePhysics, and the finally block frees it even
            // when creation fails.
            PxTolerancesScale scale = new PxTolerancesScale();
            try {
                physics = Objects.requireNonNull(
                        PxTopLevelFunctions.CreatePhysics(version, foundation, scale), "PhysX physics creation failed");
            } finally {
                scale.destroy();
            }
            extensions = PxTopLevelFunctions.InitExtensions(physics);
            if (!extensions) {
                throw new IllegalStateException("PhysX extensions initialization failed");
            }
            dispatcher = Objects.requireNonNull(
                    PxTopLevelFunctions.DefaultCpuDispatcherCreate(config.cpuThreads()), "PhysX CPU dispatcher creation failed");
            // A CUDA problem here only logs a warning and leaves the runtime on the CPU solver.
            if (tryGpu) {
                createCudaContext();
            }
            LOGGER.info("PhysX {} ready: backend={}, CPU workers={}; settings changes require a game/server restart",
                    VERSION, backend(), config.cpuThreads());
        } catch (RuntimeException | LinkageError failure) {
            close();
            throw failure;
        }
    }

    /**
     * Any failure, or a context that reports itself invalid, releases the manager and leaves cuda
     * null instead of throwing.
     */
    private void createCudaContext() {
        try {
            PxCudaContextManagerDesc desc = new PxCudaContextManagerDesc();
            try {
                cuda = PxCudaTopLevelFunctions.CreateCudaContextManager(foundation, desc);
            } finally {
                desc.destroy();
            }
            if (cuda == null || !cuda.contextIsValid()) {
                if (cuda != null) {
                    cuda.release();
                    cuda = null;
                }
                LOGGER.warn("PhysX CUDA context unavailable; using the CPU solver");
                return;
            }
            LOGGER.info("PhysX CUDA device: {}", cuda.getDeviceName());
        } catch (RuntimeException | LinkageError unavailable) {
            if (cuda != null) {
                cuda.release();
                cuda = null;
            }
            LOGGER.warn("PhysX CUDA unavailable; using the CPU solver: {}", unavailable.toString());
        }
    }

    /**
     * Each release is guarded, so the constructor can call this on a half-built runtime. It frees
     * the dispatcher, extensions, physics and CUDA context before the foundation, then the
     * callback and allocator that the foundation used.
     */
    private void close() {
        if (dispatcher != null) {
            dispatcher.destroy();
            dispatcher = null;
        }
        if (extensions) {
            PxTopLevelFunctions.CloseExtensions();
            extensions = false;
        }
        if (physics != null) {
            physics.release();
            physics = null;
        }
        if (cuda != null) {
            cuda.release();
            cuda = null;
        }
        if (foundation != null) {
            foundation.release();
            foundation = null;
        }
        if (errors != null) {
            errors.destroy();
            errors = null;
        }
        if (allocator != null) {
            allocator.destroy();
            allocator = null;
        }
    }

    /**
     * Returns true only when the CUDA archive passed its checks and its GPU libraries loaded. Any
     * other outcome loads the bundled CPU libraries and returns false.
     */
    private static boolean loadNatives(Path directory, PhysicsConfig config) throws IOException {
        NativePlatform platform = NativePlatform.current();
        Properties manifest = new Properties();
        try (InputStream input = PhysxRuntime.class.getResourceAsStream(
                "/META-INF/justify-physics/natives.properties")) {
            if (input == null) {
                throw new IOException("PhysX native manifest is missing");
            }
            manifest.load(input);
        }
        if (!VERSION.equals(manifest.getProperty("version"))) {
            throw new IOException("PhysX native manifest version mismatch");
        }
        Path nativeDirectory = null;
        boolean gpu = false;
        // Any backend except CPU tries the archive if the platform has GPU files. A missing
        // archive or unsupported platform only warns when GPU was requested explicitly.
        if (config.backend() != PhysicsConfig.Backend.CPU && !platform.gpuFiles().isEmpty()) {
            Path archive = directory.resolve("physx-jni-natives-" + platform.key + "-cuda-" + VERSION + ".jar");
            if (Files.exists(archive)) {
                try {
                    nativeDirectory = prepare(directory, platform, manifest, archive);
                    gpu = true;
                } catch (IOException | RuntimeException failure) {
                    // A failed check on the archive is not fatal, and the CPU path below takes
                    // over.
                    LOGGER.warn("PhysX optional CUDA package rejected; using bundled CPU libraries: {}", failure.toString());
                }
            } else if (config.backend() == PhysicsConfig.Backend.GPU) {
                LOGGER.warn("PhysX GPU requested but {} is absent; using the CPU solver", archive);
            }
        } else if (config.backend() == PhysicsConfig.Backend.GPU) {
            LOGGER.warn("PhysX CUDA is unavailable on {}; using the CPU solver", platform.key);
        }
        if (nativeDirectory == null) {
            // CPU libraries are copied out of the mod's own resources.
            nativeDirectory = prepare(directory, platform, manifest, null);
        }
        // Load the verified libraries from the extracted directory rather than from bundled resources.
        System.setProperty("physxjni.loadFromResources", "false");
        System.setProperty("physxjni.nativeLibLocation", nativeDirectory.toAbsolutePath().toString());
        Loader.load();
        // The GPU libraries load after the main bindings, through a NativeLib whose resource list
        // is the platform's GPU files.
        if (gpu) {
            try {
                new NativeLib() {
                    @Override
                    public String getVersion() {
                        return VERSION;
                    }

                    @Override
                    protected List<String> getLibResourceNames() {
                        return platform.gpuFiles();
                    }
                }.load();
            } catch (IOException | RuntimeException | LinkageError unavailable) {
                // This downgrade flows into gpuLibraries, so the constructor skips the CUDA
                // context.
                gpu = false;
                LOGGER.warn("PhysX CUDA library could not load; using the CPU solver: {}", unavailable.toString());
            }
        }
        return gpu;
    }

    /**
     * Manifest keys have the form platform.mode.file, such as "linux.gpu.libPhysXGpu_64.so". CPU
     * and GPU modes extract into separate directories.
     */
    private static Path prepare(Path directory, NativePlatform platform, Properties manifest, Path archive)
            throws IOException {
        String mode = archive == null ? "cpu" : "gpu";
        String key = platform.key + "." + mode + ".";
        Path target = PhysxNativeFiles.directory(directory, "native", VERSION, platform.key + "-" + mode);
        if (archive == null) {
            for (String file : platform.cpuFiles()) {
                Pinned pinned = Pinned.read(manifest, key + file);
                PhysxNativeFiles.install(target, file,
                        PhysxRuntime.class.getResourceAsStream(platform.resourcePrefix() + file),
                        pinned.hash, pinned.bytes);
            }
        } else {
            Pinned pinnedArchive = Pinned.read(manifest, key + "archive");
            // The whole archive must match its pinned hash and size before any entry is read.
            if (!PhysxNativeFiles.matches(archive, pinnedArchive.hash, pinnedArchive.bytes)) {
                throw new IOException("CUDA package must match the official " + VERSION + " release: " + archive);
            }
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                ArrayList<String> files = new ArrayList<>(platform.cpuFiles());
                files.addAll(platform.gpuFiles());
                for (String file : files) {
                    // resourcePrefix starts with "/" for class resource lookup, but zip entry
                    // names do not, so it is dropped.
                    ZipEntry entry = zip.getEntry(platform.resourcePrefix().substring(1) + file);
                    Pinned pinned = Pinned.read(manifest, key + file);
                    if (entry == null || entry.getSize() != pinned.bytes) {
                        throw new IOException("CUDA package library is missing or has the wrong size: " + file);
                    }
                    // Libraries shared by both modes must be pinned the same in the cpu and gpu
                    // sections, so the GPU set cannot replace the CPU bindings with different
                    // ones.
                    if (platform.cpuFiles().contains(file)
                            && !pinned.equals(Pinned.read(manifest, platform.key + ".cpu." + file))) {
                        throw new IOException("CUDA package common library differs from the bundled CPU version: " + file);
                    }
                    PhysxNativeFiles.install(target, file, zip.getInputStream(entry), pinned.hash, pinned.bytes);
                }
            }
        }
        return target;
    }

    private record Pinned(String hash, long bytes) {
        static Pinned read(Properties manifest, String key) throws IOException {
            String value = manifest.getProperty(key);
            // The value must be 64 lowercase hex digits, a colon and a decimal byte count. A count
            // too large for a long passes this pattern but makes parseLong throw
            // NumberFormatException.
            if (value == null || !value.matches("[0-9a-f]{64}:[0-9]+")) {
                throw new IOException("Invalid PhysX native metadata: " + key);
            }
            int separator = value.indexOf(':');
            return new Pinned(value.substring(0, separator), Long.parseLong(value.substring(separator + 1)));
        }
    }

    /**
     * key names the manifest entries and the archive, while folder names the resource directory
     * inside physx-jni. The two differ only on arm64 macOS.
     */
    private record NativePlatform(String key, String folder) {
        static NativePlatform current() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            // Only amd64/x86_64 is accepted on Windows and Linux, while macOS also accepts
            // aarch64. Any other combination throws.
            boolean x64 = arch.equals("amd64") || arch.equals("x86_64");
            if (os.contains("windows") && x64) {
                return new NativePlatform("windows", "windows");
            }
            if (os.contains("linux") && x64) {
                return new NativePlatform("linux", "linux");
            }
            if (os.contains("mac") || os.contains("darwin")) {
                if (x64) {
                    return new NativePlatform("macos", "macos");
                }
                if (arch.equals("aarch64")) {
                    return new NativePlatform("macos-arm64", "macosarm");
                }
            }
            throw new IllegalStateException("PhysX " + VERSION + " has no bundled native for " + os + "/" + arch);
        }

        String resourcePrefix() {
            return "/de/fabmax/physxjni/" + folder + "/";
        }

        /**
         * Linux and macOS need only the bindings library, while Windows also lists the separate
         * PhysX DLLs.
         */
        List<String> cpuFiles() {
            return switch (key) {
                case "windows" -> List.of("PhysX_64.dll", "PhysXCommon_64.dll", "PhysXCooking_64.dll",
                        "PhysXFoundation_64.dll", "PhysXJniBindings_64.dll");
                case "linux" -> List.of("libPhysXJniBindings_64.so");
                default -> List.of("libPhysXJniBindings_64.dylib");
            };
        }

        List<String> gpuFiles() {
            return switch (key) {
                case "windows" -> List.of("PhysXGpu_64.dll", "PhysXDevice64.dll");
                case "linux" -> List.of("libPhysXGpu_64.so");
                // macOS has no GPU files, so status() never reports a package and loadNatives
                // never takes the CUDA path there.
                default -> List.of();
            };
        }
    }

    /**
     * Sends PhysX debug-info reports to debug logging and every other error code to a warning.
     */
    private static final class ErrorCallback extends PxErrorCallbackImpl {
        @Override
        public void reportError(PxErrorCodeEnum code, String message, String file, int line) {
            if (code == PxErrorCodeEnum.eDEBUG_INFO) {
                LOGGER.debug("PhysX: {} ({}:{})", message, file, line);
            } else {
                LOGGER.warn("PhysX [{}]: {} ({}:{})", code, message, file, line);
            }
        }
    }
}
