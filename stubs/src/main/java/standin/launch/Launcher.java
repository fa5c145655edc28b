// Stand-in for Fabric Loader's launcher: applies the mixin configs named by each fabric.mod.json on the class
// path (sponge-mixin with MixinExtras), then runs the game's main class inside a fresh TransformingClassLoader.
package standin.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Launcher {
    private static IMixinTransformer transformer;
    private static List<Config> configs;

    private Launcher() {
    }

    /** Arguments go to the game's main class: {@code --gameDir <dir>} (default {@code run}). */
    public static void main(String[] args) throws Throwable {
        run(args);
    }

    /** Runs the game once in a fresh class loader and returns that loader, so a test can read what was left. */
    public static ClassLoader run(String[] args) throws Throwable {
        ClassLoader loader = new TransformingClassLoader(Launcher.class.getClassLoader(), transformer());
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class<?> main = Class.forName("net.minecraft.client.main.Main", false, loader);
            // Mixin has selected the configs with the first class; load every target now, so a hook that
            // misses its target fails the start.
            for (Config config : configs) {
                for (String target : config.getConfig().getTargets()) {
                    Class.forName(target.replace('/', '.'), false, loader);
                }
            }
            main.getMethod("main", String[].class).invoke(null, (Object) args);
            return loader;
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Mixin's environment is global, so it is set up once per JVM; each start gets a fresh class loader. */
    private static synchronized IMixinTransformer transformer() throws Exception {
        if (transformer == null) {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                    if (mod.has("mixins")) {
                        for (JsonElement config : mod.getAsJsonArray("mixins")) {
                            Mixins.addConfiguration(config.getAsString());
                        }
                    }
                }
            }
            configs = List.copyOf(Mixins.getConfigs());
            transformer = MixinService.transformer();
            MixinExtrasBootstrap.init();
        }
        return transformer;
    }
}
