/*
 * Loads the PhysX native libraries once per process and owns the single native runtime built from
 * them: the foundation, physics, extensions, CPU dispatcher and, when possible, a CUDA context
 * manager. get() reads the settings file and picks either the CPU libraries bundled as resources
 * or the optional CUDA package jar from the config directory. It checks each library against a
 * hash and size pinned in a bundled manifest, installs it into a versioned directory and points
 * the physx-jni loader there before building the runtime. Synchronized static methods guard the
 * static fields, and a failed startup is remembered so that every later get() rethrows it.
 * shutdown() releases the native objects, and a later get() builds a new runtime from the cached
 * config and library result.
 */
package net.draviria.justifylasers.physics;

import de.fabmax.physxjni.Loader;
import de.fabmax.physxjni.NativeLib;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipFile;

import net.draviria.justifylasers.platform.Platform;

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

public final class PhysxRuntime {
  public static final String VERSION = "2.5.1";
  private static final Logger LOGGER = LoggerFactory.getLogger("justify-physics");
  /**
   * The live runtime, null before the first successful get() and after shutdown().
   */
  private static PhysxRuntime instance;
  /**
   * Set only after the natives have loaded, so natives load at most once per process; rebuilding
   * after shutdown() reuses it together with gpuLibraries.
   */
  private static PhysicsConfig processConfig;
  private static boolean gpuLibraries;
  /**
   * Set by any failed get() and never cleared, so recovering needs a new process.
   */
  private static Throwable startupFailure;
  /**
   * System.nanoTime of the last package probe; 0 means the package has never been probed.
   */
  private static long packageCheck;
  private static boolean packagePresent;

  private PxDefaultAllocator allocator;
  private ErrorCallback errors;
  private PxFoundation foundation;
  private PxPhysics physics;
  private PxDefaultCpuDispatcher dispatcher;
  private PxCudaContextManager cuda;
  private boolean extensions;

  /**
   * Low bits: 1 = not started, 2 = CPU, 3 = GPU, 4 = startup failed.
   * Flag 8: CUDA package present (rechecked at most every 2 s); flag 16: GPU libraries loaded.
   */
  public static synchronized int status() {
    long now = System.nanoTime();
    // Comparing a difference of nanoTime values, not the raw values, keeps the 2 s window correct
    // for any nanoTime origin.
    if (packageCheck == 0 || now - packageCheck > 2_000_000_000L) {
      packageCheck = now;
      try {
        var platform = NativePlatform.current();
        // Platforms with an empty GPU file list report no package even if a jar with that name
        // exists.
        packagePresent = !platform.gpuFiles().isEmpty() && Files.isRegularFile(
            Platform.configDirectory().resolve("justify-physics/physx-jni-natives-"
                + platform.key + "-cuda-" + VERSION + ".jar"));
      } catch (RuntimeException unavailable) {
        packagePresent = false;
      }
    }
    // A failure outranks everything else; for example, running on GPU with the package present and
    // the GPU libraries loaded gives 3|8|16 = 27.
    int state = startupFailure != null ? 4 : instance == null ? 1 : instance.cuda == null ? 2 : 3;
    return state | (packagePresent ? 8 : 0) | (gpuLibraries ? 16 : 0);
  }

  public static synchronized PhysxRuntime get() {
    if (instance != null) {
      return instance;
    }
    if (startupFailure != null) {
      throw new IllegalStateException("PhysX native startup failed; restart after correcting the cause", startupFailure);
    }
    try {
      // Skipped when a runtime is rebuilt after shutdown(), so the settings and natives are not
      // reloaded.
      if (processConfig == null) {
        var directory = Platform.configDirectory().resolve("justify-physics");
        var config = PhysicsConfig.load(directory.resolve("settings.json"));
        gpuLibraries = loadNatives(directory, config);
        processConfig = config;
      }
      instance = new PhysxRuntime(processConfig, gpuLibraries);
      return instance;
    } catch (IOException | RuntimeException | LinkageError failure) {
      startupFailure = failure;
      throw new IllegalStateException("Cannot initialize PhysX " + VERSION + ": "
          + failure.getMessage(), failure);
    }
  }

  public static synchronized void shutdown() {
    if (instance != null) {
      var runtime = instance;
      // The field is cleared before close(), so a close that throws still leaves get() free to
      // build a fresh runtime.
      instance = null;
      runtime.close();
    }
  }

  /**
   * Throws NullPointerException once close() has run, for example when a caller keeps a reference
   * past shutdown().
   */
  public PxPhysics physics() {
    return Objects.requireNonNull(physics, "PhysX runtime is closed");
  }

  public PxDefaultCpuDispatcher dispatcher() {
    return Objects.requireNonNull(dispatcher, "PhysX runtime is closed");
  }

  /**
   * Null on the CPU solver, so callers must check before using it.
   */
  public PxCudaContextManager cuda() {
    return cuda;
  }

  public String backend() {
    return cuda == null ? "CPU" : "GPU";
  }

  /**
   * Objects are created in dependency order; close() releases the foundation, error callback and
   * allocator last because the others were created through them.
   */
  private PhysxRuntime(PhysicsConfig config, boolean tryGpu) {
    try {
      allocator = new PxDefaultAllocator();
      errors = new ErrorCallback();
      int version = PxTopLevelFunctions.getPHYSICS_VERSION();
      foundation = Objects.requireNonNull(
          PxTopLevelFunctions.CreateFoundation(version, allocator, errors),
          "PhysX foundation creation failed");
      var scale = new PxTolerancesScale();
      try {
        physics = Objects.requireNonNull(
            PxTopLevelFunctions.CreatePhysics(version, foundation, scale),
            "PhysX physics creation failed");
      } finally {
        // The tolerances scale is needed only during CreatePhysics and is destroyed whether or not
        // creation succeeded.
        scale.destroy();
      }
      extensions = PxTopLevelFunctions.InitExtensions(physics);
      if (!extensions) {
        throw new IllegalStateException("PhysX extensions initialization failed");
      }
      dispatcher = Objects.requireNonNull(
          PxTopLevelFunctions.DefaultCpuDispatcherCreate(config.cpuThreads()),
          "PhysX CPU dispatcher creation failed");
      if (tryGpu) {
        // A missing CUDA context only logs a warning and leaves cuda null; construction still
        // succeeds.
        createCudaContext();
      }
      LOGGER.info("PhysX {} ready: backend={}, CPU workers={}; settings changes require a game/server restart",
          VERSION, backend(), config.cpuThreads());
    } catch (RuntimeException | LinkageError failure) {
      // close() copes with a partly built runtime because each release step checks its own field
      // or flag.
      close();
      throw failure;
    }
  }

  private void createCudaContext() {
    try {
      var desc = new PxCudaContextManagerDesc();
      try {
        cuda = PxCudaTopLevelFunctions.CreateCudaContextManager(foundation, desc);
      } finally {
        desc.destroy();
      }
      // An invalid manager is released so that cuda == null is the single CPU-mode signal seen by
      // backend() and status().
      if (cuda != null && cuda.contextIsValid()) {
        LOGGER.info("PhysX CUDA device: {}", cuda.getDeviceName());
      } else {
        if (cuda != null) {
          cuda.release();
          cuda = null;
        }
        LOGGER.warn("PhysX CUDA context unavailable; using the CPU solver");
      }
    } catch (RuntimeException | LinkageError unavailable) {
      // contextIsValid or getDeviceName can throw after cuda was assigned, so the manager is
      // released here as well.
      if (cuda != null) {
        cuda.release();
        cuda = null;
      }
      LOGGER.warn("PhysX CUDA unavailable; using the CPU solver: {}", unavailable.toString());
    }
  }

  /**
   * Each step nulls its field or clears its flag, so a second call does nothing.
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
   * Returns true only when the CUDA package was verified and its GPU libraries loaded; GPU
   * problems fall back to the CPU libraries, while a bad manifest or a failed CPU install throws.
   */
  private static boolean loadNatives(Path directory, PhysicsConfig config) throws IOException {
    var platform = NativePlatform.current();
    var manifest = new Properties();
    try (var input = PhysxRuntime.class.getResourceAsStream(
        "/META-INF/justify-physics/natives.properties")) {
      if (input == null) {
        throw new IOException("PhysX native manifest is missing");
      }
      manifest.load(input);
    }
    // The pinned hashes are only meaningful for files of the same release as VERSION.
    if (!VERSION.equals(manifest.getProperty("version"))) {
      throw new IOException("PhysX native manifest version mismatch");
    }
    Path nativeDirectory = null;
    boolean gpu = false;
    // Any backend other than CPU tries the package, but only an explicit GPU request logs why it
    // cannot be used.
    if (config.backend() != PhysicsConfig.Backend.CPU && !platform.gpuFiles().isEmpty()) {
      var archive = directory.resolve("physx-jni-natives-" + platform.key + "-cuda-" + VERSION
          + ".jar");
      if (Files.exists(archive)) {
        try {
          // A rejected package leaves nativeDirectory null, so the bundled CPU install below still
          // runs.
          nativeDirectory = prepare(directory, platform, manifest, archive);
          gpu = true;
        } catch (IOException | RuntimeException failure) {
          LOGGER.warn("PhysX optional CUDA package rejected; using bundled CPU libraries: {}",
              failure.toString());
        }
      } else if (config.backend() == PhysicsConfig.Backend.GPU) {
        LOGGER.warn("PhysX GPU requested but {} is absent; using the CPU solver", archive);
      }
    } else if (config.backend() == PhysicsConfig.Backend.GPU) {
      LOGGER.warn("PhysX CUDA is unavailable on {}; using the CPU solver", platform.key);
    }
    if (nativeDirectory == null) {
      nativeDirectory = prepare(directory, platform, manifest, null);
    }
    // Turning off resource loading makes physx-jni load the verified copies from nativeDirectory.
    System.setProperty("physxjni.loadFromResources", "false");
    System.setProperty("physxjni.nativeLibLocation", nativeDirectory.toAbsolutePath().toString());
    Loader.load();
    if (gpu) {
      try {
        // An anonymous NativeLib loads only this platform's GPU libraries, from the location set
        // above and under the same version.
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
        // Returning false makes the constructor skip CUDA context creation.
        gpu = false;
        LOGGER.warn("PhysX CUDA library could not load; using the CPU solver: {}", unavailable.toString());
      }
    }
    return gpu;
  }

  private static Path prepare(Path directory, NativePlatform platform, Properties manifest, Path archive)
      throws IOException {
    // For example, on Linux with the package, manifest keys start with "linux.gpu." and the target
    // directory is named for VERSION and "linux-gpu".
    var mode = archive == null ? "cpu" : "gpu";
    var key = platform.key + "." + mode + ".";
    var target = PhysxNativeFiles.directory(directory, "native", VERSION, platform.key + "-" + mode);
    if (archive == null) {
      for (var file : platform.cpuFiles()) {
        var pinned = Pinned.read(manifest, key + file);
        PhysxNativeFiles.install(target, file,
            PhysxRuntime.class.getResourceAsStream(platform.resourcePrefix() + file),
            pinned.hash(), pinned.bytes());
      }
    } else {
      var pinnedArchive = Pinned.read(manifest, key + "archive");
      // The whole jar must match its pinned hash and size before any entry inside it is used.
      if (!PhysxNativeFiles.matches(archive, pinnedArchive.hash(), pinnedArchive.bytes())) {
        throw new IOException("CUDA package must match the official " + VERSION
            + " release: " + archive);
      }
      try (var zip = new ZipFile(archive.toFile())) {
        var files = new ArrayList<String>(platform.cpuFiles());
        files.addAll(platform.gpuFiles());
        for (var file : files) {
          // resourcePrefix starts with a slash for Class.getResourceAsStream, but zip entry names
          // have none, hence substring(1).
          var entry = zip.getEntry(platform.resourcePrefix().substring(1) + file);
          var pinned = Pinned.read(manifest, key + file);
          // The declared entry size is checked before any bytes are read; install then receives
          // the pinned hash and size for the content.
          if (entry == null || entry.getSize() != pinned.bytes()) {
            throw new IOException("CUDA package library is missing or has the wrong size: " + file);
          }
          // Libraries shared with the CPU set must be pinned identically under both keys, so the
          // package cannot bring different common libraries.
          if (platform.cpuFiles().contains(file) && !pinned.equals(
              Pinned.read(manifest, platform.key + ".cpu." + file))) {
            throw new IOException("CUDA package common library differs from the bundled CPU version: " + file);
          }
          PhysxNativeFiles.install(target, file, zip.getInputStream(entry),
              pinned.hash(), pinned.bytes());
        }
      }
    }
    return target;
  }

  /**
   * A manifest value is a 64-character lowercase hex hash, a colon, then the byte count.
   */
  private record Pinned(String hash, long bytes) {
    static Pinned read(Properties manifest, String key) throws IOException {
      var value = manifest.getProperty(key);
      // The pattern rejects uppercase hex and signs; a digit run too long for a long still makes
      // parseLong throw a RuntimeException.
      if (value == null || !value.matches("[0-9a-f]{64}:[0-9]+")) {
        throw new IOException("Invalid PhysX native metadata: " + key);
      }
      int separator = value.indexOf(':');
      return new Pinned(value.substring(0, separator), Long.parseLong(value.substring(separator + 1)));
    }
  }

  /**
   * key names manifest entries, install directories and the package jar, while folder names the
   * resource folder inside physx-jni.
   */
  private record NativePlatform(String key, String folder) {
    static NativePlatform current() {
      var os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
      var arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
      // Windows and Linux accept only 64-bit x86, while macOS also accepts aarch64.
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
      throw new IllegalStateException("PhysX " + VERSION + " has no bundled native for "
          + os + "/" + arch);
    }

    String resourcePrefix() {
      return "/de/fabmax/physxjni/" + folder + "/";
    }

    List<String> cpuFiles() {
      return switch (key) {
        case "windows" -> List.of("PhysX_64.dll", "PhysXCommon_64.dll", "PhysXCooking_64.dll",
            "PhysXFoundation_64.dll", "PhysXJniBindings_64.dll");
        case "linux" -> List.of("libPhysXJniBindings_64.so");
        // The default branch serves both macOS keys.
        default -> List.of("libPhysXJniBindings_64.dylib");
      };
    }

    List<String> gpuFiles() {
      return switch (key) {
        case "windows" -> List.of("PhysXGpu_64.dll", "PhysXDevice64.dll");
        case "linux" -> List.of("libPhysXGpu_64.so");
        // An empty list on macOS turns off the CUDA path in status() and loadNatives().
        default -> List.of();
      };
    }
  }

  private static final class ErrorCallback extends PxErrorCallbackImpl {
    @Override
    public void reportError(PxErrorCodeEnum code, String message, String file, int line) {
      // Debug info goes to debug level, and every other code, errors included, is logged at warn.
      if (code == PxErrorCodeEnum.eDEBUG_INFO) {
        LOGGER.debug("PhysX: {} ({}:{})", message, file, line);
      } else {
        LOGGER.warn("PhysX [{}]: {} ({}:{})", code, message, file, line);
      }
    }
  }
}
