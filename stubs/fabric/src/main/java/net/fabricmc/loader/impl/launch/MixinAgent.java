// Stand-in for Fabric Loader's Mixin start: a java agent that applies the mods' mixin configs to classes as they load.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;

/** Start the JVM with {@code -javaagent:<this jar>} (server) or {@code -javaagent:<this jar>=client}. */
public class MixinAgent implements ClassFileTransformer, IMixinErrorHandler {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/llamalad7/mixinextras/", "net/fabricmc/loader/impl/launch/"};
    private static boolean client;
    private static IMixinTransformer transformer;
    private static List<Config> configs;

    public static void premain(String args, Instrumentation instrumentation) {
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
            return result == bytes ? null : result;
        } catch (Throwable failure) {
            // The JVM would drop an exception thrown here and load the class unchanged, so stop the start instead.
            System.err.println("[Launcher] mixin failed to apply while loading " + name);
            failure.printStackTrace();
            System.err.flush();
            Runtime.getRuntime().halt(1);
            return null;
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
