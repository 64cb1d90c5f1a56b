// Stand-in for Fabric Loader's Mixin start: a java agent that applies the mods' mixin configs to classes as they load.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.ISyntheticClassInfo;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Start the JVM with {@code -javaagent:<this jar>} (server) or {@code -javaagent:<this jar>=client}. */
public class MixinAgent implements ClassFileTransformer, IMixinErrorHandler {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/llamalad7/mixinextras/", "net/fabricmc/loader/impl/launch/"};
    private static boolean client;
    private static IMixinTransformer transformer;
    private static List<Config> configs;
    private static MethodHandle defineClass;

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        client = "client".equals(args);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        transformer = AgentMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        Mixins.registerErrorHandlerClass(MixinAgent.class.getName());
        for (JsonObject mod : ModJsons.all()) {
            ModJsons.names(mod.get("mixins"), "config", client).forEach(Mixins::addConfiguration);
        }
        configs = List.copyOf(Mixins.getConfigs());
        AgentMixinService.phases.accept(MixinEnvironment.Phase.DEFAULT);
        // A mixin-aware loader defines the classes Mixin generates itself; here the agent defines them in the host's
        // class loader, so java.lang is opened to it for ClassLoader.defineClass.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(MixinAgent.class.getModule())), Set.of(), Map.of());
        defineClass = MethodHandles.privateLookupIn(ClassLoader.class, MethodHandles.lookup()).findVirtual(ClassLoader.class,
                "defineClass", MethodType.methodType(Class.class, String.class, byte[].class, int.class, int.class,
                        ProtectionDomain.class));
        instrumentation.addTransformer(new MixinAgent());
    }

    static boolean installed() {
        return transformer != null;
    }

    /** Whether the JVM was started as a client ({@code -javaagent:<this jar>=client}). */
    public static boolean client() {
        return client;
    }

    /** Loads every class a selected mixin targets, so each config applies now, and reports it. */
    static void applyAll() {
        for (Config config : configs) {
            IMixinConfig mixinConfig = config.getConfig();
            for (String target : mixinConfig.getTargets()) {
                try {
                    Class.forName(target.replace('/', '.'), false, ClassLoader.getSystemClassLoader());
                } catch (ClassNotFoundException e) {
                    // an optional (@Pseudo) target that is not present
                }
            }
            System.out.println("[Launcher] applied mixin config " + config.getName() + " to "
                    + mixinConfig.getTargets().size() + " classes");
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || name == null) {
            return null;
        }
        for (String prefix : SKIPPED) {
            if (name.startsWith(prefix)) {
                return null;
            }
        }
        try {
            String dotted = name.replace('/', '.');
            byte[] result = transformer.transformClassBytes(dotted, dotted, bytes);
            if (result == bytes) {
                return null;
            }
            defineGenerated(loader, domain, result);
            return result;
        } catch (Throwable failure) {
            // The JVM would drop an exception thrown here and load the class unchanged, so stop the start instead.
            System.err.println("[Launcher] mixin failed to apply while loading " + name);
            failure.printStackTrace();
            System.err.flush();
            Runtime.getRuntime().halt(1);
            return null;
        }
    }

    /**
     * Defines the classes that Mixin generated for a transformed class (such as a mixin's anonymous classes, moved
     * into the target) and that the class names, before the JVM links it: the class loader could not find them.
     */
    private static synchronized void defineGenerated(ClassLoader loader, ProtectionDomain domain, byte[] host) throws Throwable {
        ClassReader reader = new ClassReader(host);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset == 0 || host[offset - 1] != 7) { // not a CONSTANT_Class entry
                continue;
            }
            ISyntheticClassInfo info = transformer.getExtensions().getSyntheticClassRegistry()
                    .findSyntheticClass(reader.readUTF8(offset, buffer));
            if (info != null && !info.isLoaded()) {
                byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), info.getClassName());
                defineClass.invoke(loader, info.getClassName(), generated, 0, generated.length, domain);
                defineGenerated(loader, domain, generated);
            }
        }
    }

    @Override
    public ErrorAction onPrepareError(IMixinConfig config, Throwable failure, IMixinInfo mixin, ErrorAction action) {
        return ErrorAction.ERROR;
    }

    @Override
    public ErrorAction onApplyError(String target, Throwable failure, IMixinInfo mixin, ErrorAction action) {
        return ErrorAction.ERROR;
    }
}
